/*
 * Reads one dictionary and its terms into a DictionaryContent with plain SQL, mapping columns by
 * position. Neither query filters by workspace, so any dictionary id loads as it stands.
 */
package com.calvitra.dictionary.service;

import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.dto.DictionaryTermType;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.service.dictionary.model.DictionaryContent;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

/** Loads dictionaries with their terms. */
@Service
@RequiredArgsConstructor
public class DictionaryHomePageService {

    private final DSLContext dsl;

    /** The dictionary and its terms; a null or unknown id gives an empty content (no dictionary, no terms). */
    public DictionaryContent loadDictionaryContent(final Integer dictionaryId) {
        final DictionaryContent content = new DictionaryContent();
        if (dictionaryId == null) {
            return content;
        }
        // Columns are read by position, so the select list and the index in each get call must
        // change together.
        dsl.resultQuery("select id, name, description, locked, created_by, created_date, updated_date, last_used_date, hash"
                + " from dictionary where id = ?", dictionaryId).fetchOptional().ifPresent(r -> {
            final Dictionary dictionary = new Dictionary();
            dictionary.setId(r.get(0, Integer.class));
            dictionary.setName(r.get(1, String.class));
            dictionary.setDescription(r.get(2, String.class));
            dictionary.setLocked(r.get(3, Boolean.class));
            dictionary.setCreatedBy(r.get(4, String.class));
            dictionary.setCreatedDate(r.get(5, LocalDateTime.class));
            dictionary.setUpdatedDate(r.get(6, LocalDateTime.class));
            dictionary.setLastUsedDate(r.get(7, LocalDateTime.class));
            dictionary.setHash(r.get(8, String.class));
            content.setDictionary(dictionary);
        });
        // The terms query has its own column positions, matched by the get calls in the mapper
        // below.
        content.setTerms(dsl.resultQuery("select id, term, category, description, term_type from dictionary_term where dictionary_id = ? order by id",
                dictionaryId).fetch(r -> {
            final DictionaryTerm term = new DictionaryTerm();
            term.setId(r.get(0, Integer.class));
            term.term = r.get(1, String.class);
            term.category = r.get(2, String.class);
            term.description = r.get(3, String.class);
            // Unknown term_type values become TERM through DictionaryTermType.of.
            term.setDictionaryTermType(DictionaryTermType.of(r.get(4, Integer.class)));
            return term;
        }));
        return content;
    }
}
