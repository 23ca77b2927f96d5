/*
 * Lombok bean that carries a document's dictionary-hit counts to the client, with getters,
 * setters, equals and both constructors.
 */
package com.calvitra.response;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A document's dictionary hits: in total, per term and per category. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentResponse {
    private Integer id;
    private String name;
    private int occurrences;
    private Map<String, Integer> terms;
    private Map<String, Integer> categories;
}
