/*
 * Keeps the symbols as a list under the JSON property symbol; a Numbering's symbolId refers to an
 * entry of this list by its position.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The numbering symbols (such as "1.2" or "a)") that open paragraphs of the document. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NumSymbols {
    private List<String> symbol;
}
