/*
 * Four int counts with Lombok accessors for JSON; a count missing from the JSON reads as 0, and
 * unknown properties are skipped.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Sentence counts of the document against the readability cutoffs. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SentenceStatistics {
    private int sentenceCount;
    private int wordCount;
    private int longSentenceCount;
    private int veryLongSentenceCount;
}
