package com.calvitra.proposaloutline.dto;

/**
 * Metadata for a single paragraph extracted from a document.
 *
 * @param text The paragraph text content
 * @param heading The heading text
 * @param level Heading level: 0 = not a heading, positive = heading level
 * @param sectionNumber Section numbering (e.g., "1.2.3")
 * @param index Position/order of paragraph in the original document
 */
public record ParagraphMetadata(
        String text,
        String heading,
        int level,
        String sectionNumber,
        int index
) {
    /**
     * Check if this paragraph is a heading (level above 0).
     */
    public boolean isHeading() {
        // Only strictly positive levels count, so 0 and any negative value return false.
        return level > 0;
    }
}
