package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A nextgen document as the web layer shows it; source is a FileSourceEnum name, fileType a DocType name in the row. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NextgenDocument {
    private Integer id;
    private String name;
    private String type;
    private String source;
    private com.calvitra.utils.FileTypeUtils.DocType fileType;
    @com.fasterxml.jackson.annotation.JsonIgnore
    private org.jooq.JSONB analysis;
}
