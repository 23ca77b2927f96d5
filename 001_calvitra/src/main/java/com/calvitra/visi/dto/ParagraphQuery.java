/*
 * Describes a paragraph query and keeps it in bounds. normalized fills in the order and clamps the
 * limit. validate throws IllegalArgumentException for a range whose start exceeds its end and for
 * an unusable text match.
 */
package com.calvitra.visi.dto;

import org.apache.commons.lang3.StringUtils;

/**
 * A structured read of document paragraphs (ParagraphQueryRepository): filters on position, page,
 * heading level, section number, tables and text, and the order and number of rows.
 */
public record ParagraphQuery(Filters filters, Output output) {

    public static final int DEFAULT_LIMIT = 20;
    public static final int MAX_LIMIT = 100;
    private static final int MAX_PATTERN_LENGTH = 200;

    public enum OrderBy { INDEX, WORD_COUNT_DESC }

    public enum Mode { PHRASE, WHOLE_WORD, REGEX }

    public record Range(Integer from, Integer to) {
    }

    public record TextMatch(Mode mode, String pattern, boolean caseSensitive) {
    }

    public record Filters(Range indexRange, Range pageRange, Integer headingLevelAtMost, Boolean onlyHeadings,
                          String sectionNumberPrefix, Boolean excludeTables, TextMatch textMatch) {
    }

    public record Output(OrderBy orderBy, Integer limit) {
    }

    /** The query with the default order (INDEX) and a limit between 1 and MAX_LIMIT (default DEFAULT_LIMIT). */
    public ParagraphQuery normalized() {
        final OrderBy orderBy = output == null || output.orderBy() == null ? OrderBy.INDEX : output.orderBy();
        // Limit examples: null gives 20, 500 gives 100, 0 or -5 give 1, and 40 stays 40; filters
        // are passed through unchanged.
        final Integer limit = output == null || output.limit() == null ? DEFAULT_LIMIT
                : Math.max(1, Math.min(MAX_LIMIT, output.limit()));
        return new ParagraphQuery(filters, new Output(orderBy, limit));
    }

    /** Rejects inverted ranges and a text match without mode or pattern, or with an overlong one. */
    public void validate() {
        // Without filters there is nothing to check; the limit is not checked here, since
        // normalized clamps it.
        if (filters == null) {
            return;
        }
        checkRange("indexRange", filters.indexRange());
        checkRange("pageRange", filters.pageRange());
        final TextMatch textMatch = filters.textMatch();
        // A pattern of 201 characters, or one of only spaces, is refused, as is a match with no
        // mode.
        if (textMatch != null && (textMatch.mode() == null || StringUtils.isBlank(textMatch.pattern())
                || textMatch.pattern().length() > MAX_PATTERN_LENGTH)) {
            throw new IllegalArgumentException("textMatch needs a mode and a pattern of 1 to " + MAX_PATTERN_LENGTH + " characters");
        }
    }

    private static void checkRange(final String name, final Range range) {
        // A range open at either end passes; from 5 to 3 fails with "indexRange starts after it
        // ends", while from 3 to 3 passes.
        if (range != null && range.from() != null && range.to() != null && range.from() > range.to()) {
            throw new IllegalArgumentException(name + " starts after it ends");
        }
    }
}
