/*
 * Mutable term holder. term, category and description are public fields that also get Lombok
 * accessors, and the match type starts as TERM.
 */
package com.calvitra.dictionary.dto;

import lombok.Getter;
import lombok.Setter;

/** A term of a dictionary with its category and description. */
@Getter
@Setter
public class DictionaryTerm {
    private Integer id;
    public String term;
    public String category;
    public String description;
    private DictionaryTermType dictionaryTermType = DictionaryTermType.TERM;
}
