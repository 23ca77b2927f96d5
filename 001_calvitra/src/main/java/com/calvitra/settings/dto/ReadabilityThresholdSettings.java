/*
 * Lombok bean holding the two word counts as ints, so an unset cutoff reads as 0.
 */
package com.calvitra.settings.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Words from which a sentence counts as long or very long. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReadabilityThresholdSettings {
    private int longSentenceCutoff;
    private int veryLongSentenceCutoff;
}
