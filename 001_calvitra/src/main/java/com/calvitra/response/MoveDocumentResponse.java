/*
 * Lombok bean whose Integer position may be left null.
 */
package com.calvitra.response;

import lombok.Data;

/** A document's new position in its folder. */
@Data
public class MoveDocumentResponse {
    private int vtid;
    private Integer position;
}
