/*
 * Web-layer document view, built through the builder or either constructor. source is held as a
 * plain string and fileType as the DocType enum.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.proposaloutline.dto.LinkedOutlineItemDto;
import com.calvitra.utils.FileTypeUtils;

import java.util.List;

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
    private FileTypeUtils.DocType fileType;
    /** The kind of entity the document was listed through, and that entity's id. */
    private EntityTypeEnum origin;
    private Integer originId;
    private List<LinkedOutlineItemDto> linkedOutlineItems;
    /**
     * Kept on the object but left out of JSON output, so the raw jOOQ JSONB is never serialised to
     * the client.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    private org.jooq.JSONB analysis;
}
