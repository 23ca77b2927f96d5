/*
 * Mutable wrapper around a list of AcronymTableRow items. Nothing initialises the list, so it is
 * null until set.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.acronym.AcronymTableRow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A review of an acronym report: the criticality and notes of rows, each named by acronym and paragraph index. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AcronymUpdateRequest {
    private List<AcronymTableRow> acronyms;
}
