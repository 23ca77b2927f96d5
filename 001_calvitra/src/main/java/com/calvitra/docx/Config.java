/*
 * Immutable settings holder with Lombok getters; the nested record carries the split size, which
 * SplitDetailedAcronymWordTable raises to at least 1 before use.
 */
package com.calvitra.docx;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Settings of a Word report: the download name pattern (a format with one %s for the document's
 * name) and how its tables are laid out.
 */
@Getter
@AllArgsConstructor
public class Config {

    /** Table layout: at most splitAt rows (besides the heading row) in one table. */
    public record TableConfig(int splitAt) {
    }

    private final String downloadFileNamePattern;
    private final TableConfig tableConfig;
}
