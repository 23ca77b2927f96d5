/*
 * Lombok data class read from JSON with unknown properties skipped; the three position fields are
 * primitive ints, so one missing from the JSON reads as 0.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One analysed spreadsheet cell: its index in the document, column (from 0), row (from 1) and text. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExcelCell {
    private int index;
    private int cell;
    private int row;
    private String text;
}
