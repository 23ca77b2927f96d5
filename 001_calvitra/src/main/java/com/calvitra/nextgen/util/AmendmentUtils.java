/*
 * A single guard for amendment reports: ensureEquivalentDocuments throws a 400
 * OpportunityApiException when the two documents have the same id or when only one of them is an
 * Excel file by name. Otherwise it returns normally.
 */
package com.calvitra.nextgen.util;

import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.utils.FileTypeUtils;

import java.util.Objects;

import org.springframework.http.HttpStatus;

/** Checks of the documents an amendment (compare) report is made from. */
public final class AmendmentUtils {

    private AmendmentUtils() {
    }

    /** Two documents can be compared when they are two documents of the same kind (Excel or not). */
    public static void ensureEquivalentDocuments(final NextgenDocument original, final NextgenDocument revised) {
        // Ids are compared with Objects.equals, so two null ids also count as the same document.
        if (Objects.equals(original.getId(), revised.getId())) {
            throw new OpportunityApiException("A document cannot be compared with itself.", HttpStatus.BAD_REQUEST);
        }
        // Only Excel versus non-Excel is compared, judged from the file names, so a PDF and a Word
        // file pass this check.
        if (FileTypeUtils.isExcelFile(original.getName()) != FileTypeUtils.isExcelFile(revised.getName())) {
            throw new OpportunityApiException("An Excel document can only be compared with an Excel document.", HttpStatus.BAD_REQUEST);
        }
    }
}
