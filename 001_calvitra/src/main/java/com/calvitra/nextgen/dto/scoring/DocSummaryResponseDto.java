/*
 * Builder-made holder of one scan's figures: counts of words, sentences, paragraphs, long and very
 * long sentences, watchwords and issues, plus average sentence length and the two Flesch scores. A
 * higher reading ease means easier text, while the Kincaid grade is a school-grade level.
 */
package com.calvitra.nextgen.dto.scoring;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The scan summary of one version of an editor document. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocSummaryResponseDto {
    private Integer documentId;
    private Integer versionId;
    private String scanId;
    private Integer wordCount;
    private Integer sentenceCount;
    private Integer paragraphCount;
    private Double averageSentenceLength;
    private Double fleschReadingEase;
    private Double fleschKincaidGrade;
    private Integer longSentenceCount;
    private Integer veryLongSentenceCount;
    private Integer watchwordCount;
    private Integer issueCount;
}
