package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A nextgen document as the web layer shows it; source is a FileSourceEnum name. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NextgenDocument {
    private Integer id;
    private String name;
    private String type;
    private String source;
    private String fileType;
    @com.fasterxml.jackson.annotation.JsonIgnore
    private org.jooq.JSONB analysis;
}
