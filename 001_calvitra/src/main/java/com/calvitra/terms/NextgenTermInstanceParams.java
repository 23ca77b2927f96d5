/*
 * An immutable bundle, made with the builder, of everything getShreddingTermInstances passes to
 * the shared term search in place of many positional flags.
 */
package com.calvitra.terms;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** What a shredding report's term instances are taken for: its document, terms and display options. */
@Getter
@Builder
public class NextgenTermInstanceParams {
    private final String xmlElementName;
    /**
     * Its nextgen document id selects the paragraphs searched, so the report must be set.
     */
    private final ShreddingReport shreddingReport;
    private final String documentName;
    private final List<String> allMatchingTerms;
    private final boolean includeAllParagraphs;
    private final boolean parseByParagraph;
    private final boolean splitBySearchTerm;
    private final boolean useMultipleColours;
    private final boolean highlightAllTerms;
    private final boolean displayRefsInContent;
    /**
     * A limit of zero or less means every matching entry is returned.
     */
    private final int limit;
    private final List<String> ignoreList;
}
