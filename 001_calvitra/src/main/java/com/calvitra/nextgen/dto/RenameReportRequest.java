/*
 * Request body holding only the wanted name, with Lombok accessors.
 */
package com.calvitra.nextgen.dto;

import lombok.Data;

/** The new name of a report. */
@Data
public class RenameReportRequest {
    private String name;
}
