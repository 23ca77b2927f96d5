/*
 * A Lombok holder of three table coordinates, each boxed so it can be null, carried per side by
 * CompareTableContext.
 */
package com.calvitra.terms;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Where a paragraph sits in a document table: the table, its row and the cell in the row. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableContext {
    private Integer tableId;
    private Integer rowIndex;
    private Integer cellId;
}
