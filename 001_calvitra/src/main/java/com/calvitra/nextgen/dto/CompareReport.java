package com.calvitra.nextgen.dto;

import lombok.Data;

/** An amendment (compare) report of an entity's document. */
@Data
public class CompareReport {
    private Integer id;
    private Integer nextgenDocumentId;
}
