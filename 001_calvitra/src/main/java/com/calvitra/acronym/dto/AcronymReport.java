/*
 * Holds the rows of one report. AcronymService builds it sorted by acronym, and the no-argument
 * constructor starts with an empty list.
 */
package com.calvitra.acronym.dto;

import com.calvitra.acronym.AcronymTableRow;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The acronyms found in a document, one row each. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AcronymReport {
    private List<AcronymTableRow> acronyms = new ArrayList<>();
}
