/*
 * jOOQ queries on the dictionary, dictionary_term and shredding_report tables, used by
 * DictionaryService. Dictionary lookups are limited to the given workspace plus dictionaries with
 * no workspace. Term and usage lookups take a bare dictionary id, so they depend on that id having
 * been found for the workspace first.
 */
package com.calvitra.dictionary.repository;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.DICTIONARY_TERM;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.dto.DictionaryTermType;
import com.calvitra.service.dictionary.model.Dictionary;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Dictionaries and their terms. */
@Repository
@RequiredArgsConstructor
public class DictionaryRepository {
    private final DSLContext dsl;

    /** The dictionary of the workspace (or one shared by all workspaces), or null. */
    public Dictionary findDictionary(final Integer workspaceId, final int id) {
        return dsl.selectFrom(DICTIONARY)
                .where(DICTIONARY.ID.eq(id).and(DICTIONARY.WORKSPACE_ID.eq(workspaceId).or(DICTIONARY.WORKSPACE_ID.isNull())))
                .fetchOneInto(Dictionary.class);
    }

    /** The workspace's dictionaries (and those shared by all workspaces) by name. */
    public List<Dictionary> findDictionaries(final Integer workspaceId) {
        // Sorting by id after name keeps the order stable for dictionaries that share a name.
        return dsl.selectFrom(DICTIONARY).where(DICTIONARY.WORKSPACE_ID.eq(workspaceId).or(DICTIONARY.WORKSPACE_ID.isNull()))
                .orderBy(DICTIONARY.NAME, DICTIONARY.ID).fetchInto(Dictionary.class);
    }

    /** Whether a shredding report was made with the dictionary. */
    public boolean isUsedByShreddingReport(final int dictionaryId) {
        // fetchExists issues an EXISTS query, which stops at the first matching report instead of
        // counting them all.
        return dsl.fetchExists(SHREDDING_REPORT, SHREDDING_REPORT.DICTIONARY_ID.eq(dictionaryId));
    }

    /** The dictionary's terms in the order they were added. */
    public List<DictionaryTerm> findTerms(final int dictionaryId) {
        // Terms are ordered by their id. The stored integer type goes through
        // DictionaryTermType.of, so an unknown value reads as TERM.
        return dsl.selectFrom(DICTIONARY_TERM).where(DICTIONARY_TERM.DICTIONARY_ID.eq(dictionaryId)).orderBy(DICTIONARY_TERM.ID)
                .fetch(r -> {
                    final DictionaryTerm term = new DictionaryTerm();
                    term.setId(r.getId());
                    term.setTerm(r.getTerm());
                    term.setCategory(r.getCategory());
                    term.setDescription(r.getDescription());
                    term.setDictionaryTermType(DictionaryTermType.of(r.getTermType()));
                    return term;
                });
    }
}
