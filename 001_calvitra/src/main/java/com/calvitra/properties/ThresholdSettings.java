/*
 * Spring binds these fields from the vt.readability properties, using the setters that @Data
 * generates; the values 25 and 40 apply when a property is unset.
 */
package com.calvitra.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Readability cutoffs of the program (vt.readability.*): words from which a sentence counts as long or very long. */
@Data
@Component
@ConfigurationProperties(prefix = "vt.readability")
public class ThresholdSettings {
    private int longSentenceCutoff = 25;
    private int veryLongSentenceCutoff = 40;
}
