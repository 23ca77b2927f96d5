/*
 * Immutable, builder-made document summary: id, name, hash, file type.
 */
package com.calvitra.visi.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class VisiDocumentDto {
    Integer id;
    String name;
    String hash;
    String fileType;
}
