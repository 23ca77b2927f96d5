package com.calvitra.technicalalignment.dto;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO for LLM synonym generation response.
 * Contains a term and its list of synonym variations.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TermWithSynonymsDto {
    private String term;
    /**
     * AS_EMPTY turns an explicit JSON null into an empty list. A key missing from the JSON keeps
     * the initializer's empty list. Either way, callers can iterate without a null check.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<SynonymDto> synonyms = new ArrayList<>();
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<String> nounPhrases = new ArrayList<>();
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<String> biWords = new ArrayList<>();

    /**
     * Convenience constructor used as a fallback when the LLM returns no results.
     * Creates TermWithSynonymsDto with ONLY the term and an empty synonyms list.
     *
     * @param term The term name
     */
    public TermWithSynonymsDto(String term) {
        // The field initializers have already run, so nounPhrases and biWords are empty lists
        // here, not null.
        this.term = term;
        this.synonyms = new ArrayList<>();
    }
}
