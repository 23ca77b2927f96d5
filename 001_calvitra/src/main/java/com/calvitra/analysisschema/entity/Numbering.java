/*
 * Wraps a single int so a paragraph can point at its numbering symbol; a symbolId missing from the
 * JSON reads as 0.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The numbering symbol opening a paragraph, by its position in the document's numSymbols list. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Numbering {
    private int symbolId;
}
