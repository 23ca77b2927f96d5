/*
 * Static-only mapper from a stored NextgenDocument row to the web NextgenDocument, which it builds
 * with that type's builder.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.utils.FileTypeUtils;

/** Maps stored rows to the web layer's objects. */
public final class EntityMapper {

    private EntityMapper() {
    }

    public static NextgenDocument nextgenDocumentToNextgenDocumentDTO(final com.calvitra.documentstore.db.tables.pojos.NextgenDocument document) {
        // A null stored file type stays null; otherwise the value goes through DocType.valueOf,
        // which needs the exact stored constant name.
        return NextgenDocument.builder()
                .id(document.getId())
                .name(document.getName())
                .type(document.getType())
                .source(document.getSource())
                .fileType(document.getFileType() == null ? null : FileTypeUtils.DocType.valueOf(document.getFileType()))
                .build();
    }
}
