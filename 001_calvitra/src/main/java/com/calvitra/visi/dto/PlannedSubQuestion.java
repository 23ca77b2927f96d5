/*
 * Carries a free-text query for SEMANTIC steps or a ParagraphQuery for STRUCTURED ones, plus the
 * planner's rationale.
 */
package com.calvitra.visi.dto;

/**
 * One retrieval step of a RAG plan: a SEMANTIC query for the RAG service, or a STRUCTURED
 * paragraph query over the documents' tables, with the planner's reason for it.
 */
public record PlannedSubQuestion(Kind kind, String query, ParagraphQuery structuredQuery, String rationale) {

    public enum Kind {
        SEMANTIC,
        STRUCTURED
    }
}
