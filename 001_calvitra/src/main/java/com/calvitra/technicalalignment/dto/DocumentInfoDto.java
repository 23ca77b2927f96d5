/*
 * Immutable pair made with the builder; either field may be null.
 */
package com.calvitra.technicalalignment.dto;

import lombok.Builder;
import lombok.Value;

/** Id and name of a document linked to an analysis. */
@Value
@Builder
public class DocumentInfoDto {
    Integer id;
    String name;
}
