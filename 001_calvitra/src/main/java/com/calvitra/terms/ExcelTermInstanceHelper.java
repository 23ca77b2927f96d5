/*
 * Supplies spreadsheet paragraphs. It resolves the folder and docRef to a document id, loads the
 * stored cells, and wraps each cell's index and text in a Paragraph. Each Paragraph is named by
 * its column letters plus row, so find can show that name as the reference.
 */
package com.calvitra.terms;

import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.document.repository.CellRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.utils.ApplicationContextUtils;

import java.util.List;

/** Term instances of spreadsheets, whose paragraphs are their stored cells, named like "B7". */
public class ExcelTermInstanceHelper extends TermInstanceHelper {

    @Override
    protected List<Source> loadParagraphs(final int folderId, final String docRef) {
        final int docId = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class).getDocIdForFolderIdAndDocRef(folderId, docRef);
        return ApplicationContextUtils.getApplicationContext().getBean(CellRepository.class).getCellsByDocumentId(docId).stream()
                .map(ExcelTermInstanceHelper::source).toList();
    }

    private static Source source(final ExcelCell cell) {
        final Paragraph paragraph = new Paragraph();
        paragraph.setIndex(cell.getIndex());
        paragraph.setText(cell.getText());
        // The row is appended as stored, so the name's row number follows the repository's
        // numbering.
        return new Source(paragraph, getExcelColumnName(cell.getCell()) + cell.getRow());
    }

    /** The letters of a zero-based column number: 0 is "A", 25 "Z", 26 "AA". */
    public static String getExcelColumnName(final int columnNumber) {
        final StringBuilder name = new StringBuilder();
        // This is base 26 without a zero digit. For column 26, i starts at 27, (27−1)%26=0 gives
        // 'A' and i becomes 1, then 'A' again and i becomes 0, giving "AA"; a negative column
        // gives "".
        for (int i = columnNumber + 1; i > 0; i = (i - 1) / 26) {
            name.insert(0, (char) ('A' + (i - 1) % 26));
        }
        return name.toString();
    }
}
