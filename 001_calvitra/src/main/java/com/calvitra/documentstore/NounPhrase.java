/*
 * Holds one noun phrase row as plain data; Lombok supplies accessors, equality and an all-fields
 * constructor in field order.
 */
package com.calvitra.documentstore;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A row of a folder's noun_phrase table. */
@Data
@AllArgsConstructor
public class NounPhrase {
    private int id;
    private int docId;
    private String concept;
    private int occurrences;
    private String lowerConcept;
    private boolean ignored;
}
