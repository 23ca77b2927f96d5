/*
 * The terms start as an empty mutable list, so callers can add to it without a null check.
 */
package com.calvitra.service.dictionary.model;

import com.calvitra.dictionary.dto.DictionaryTerm;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A dictionary with its terms, in the order they were stored. */
@Getter
@Setter
public class DictionaryContent {
    private Dictionary dictionary;
    private List<DictionaryTerm> terms = new ArrayList<>();
}
