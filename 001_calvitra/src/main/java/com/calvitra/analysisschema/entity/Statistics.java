/*
 * Three int counts with Lombok accessors for JSON; the unique count sits beside the total, and a
 * count missing from the JSON reads as 0.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Paragraph and noun phrase counts of the document. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Statistics {
    private int paragraphCount;
    private int nounPhraseCount;
    private int uniqueNounPhraseCount;
}
