/*
 * Pairs a term id, which may be null, with a count; the count keeps the spelling occurences as its
 * JSON property and reads as 0 when missing.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A term of the folder's dictionary (by id) and how often the document holds it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderDictionaryTermIdAsAttribute {
    private Integer id;
    private int occurences;
}
