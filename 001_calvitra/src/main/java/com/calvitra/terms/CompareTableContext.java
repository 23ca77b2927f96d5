/*
 * Lets each side of a compared paragraph carry its own table position, or none.
 */
package com.calvitra.terms;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The table place of one side (old or new) of a compared paragraph; null when outside a table. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompareTableContext {
    private TableContext tableContext;
}
