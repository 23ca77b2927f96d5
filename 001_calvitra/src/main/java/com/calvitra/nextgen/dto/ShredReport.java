package com.calvitra.nextgen.dto;

import lombok.Data;

/** A shredding report of an entity's document. */
@Data
public class ShredReport {
    private Integer id;
    private String name;
    private Integer nextgenDocumentId;
}
