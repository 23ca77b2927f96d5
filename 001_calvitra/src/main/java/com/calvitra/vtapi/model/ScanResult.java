/*
 * Read straight from the scan reply by VtApiService's ObjectMapper, which binds record components
 * by name, so renaming a component breaks the binding of that field.
 */
package com.calvitra.vtapi.model;

import java.util.List;

/**
 * The document scan service's result: counts, readability (Flesch reading ease, Flesch-Kincaid
 * grade) and the issues found (LONG_SENTENCE, VERY_LONG_SENTENCE, WATCH_WORD), each placed by
 * paragraph and sentence.
 */
public record ScanResult(String scanId, int wordCount, int sentenceCount, int paragraphCount, double averageSentenceLength,
                         double fleschReadingEase, double fleschKincaidGrade, int longSentenceCount, int veryLongSentenceCount,
                         int watchwordCount, List<Issue> issues) {

    /**
     * The type is a plain string rather than an enum, so an unlisted kind still binds.
     */
    public record Issue(String type, int paragraphIndex, int sentenceIndex, String text, int wordCount, String word) {
    }
}
