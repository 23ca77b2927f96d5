/*
 * Reads a document's spreadsheet cells in two queries. The first finds the document's folder in
 * the documents table. The second reads that folder's own cell table, whose schema name is built
 * from the folder id.
 */
package com.calvitra.document.repository;

import com.calvitra.analysisschema.entity.ExcelCell;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The analysed spreadsheet cells stored in a legacy folder's schema. */
@Repository
@RequiredArgsConstructor
public class CellRepository {

    private final DSLContext dsl;

    /** The document's cells ordered by row, then column; none for a document of no folder. */
    public List<ExcelCell> getCellsByDocumentId(final int docId) {
        // Null both when the document does not exist and when its folder_id is null; either way
        // the result is an empty list.
        final Integer folderId = dsl.resultQuery("select folder_id from documents where id = ?", docId).fetchOne(0, Integer.class);
        if (folderId == null) {
            return List.of();
        }
        // The "index" and "row" columns are quoted so they are read as column names and not as SQL
        // keywords.
        return dsl.resultQuery("select \"index\", cell, \"row\", text from folder" + folderId + ".cell where doc_id = ? order by \"row\", cell", docId)
                .fetch(r -> new ExcelCell(r.get(0, Integer.class), r.get(1, Integer.class), r.get(2, Integer.class), r.get(3, String.class)));
    }
}
