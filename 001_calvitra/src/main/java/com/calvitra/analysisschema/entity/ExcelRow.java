/*
 * Pairs one row number with the list of its cells, with Lombok accessors and both constructors.
 */
package com.calvitra.analysisschema.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The analysed cells of one spreadsheet row. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExcelRow {
    private int row;
    private List<ExcelCell> cells;
}
