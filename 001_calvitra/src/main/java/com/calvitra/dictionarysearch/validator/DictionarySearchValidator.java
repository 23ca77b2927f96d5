/*
 * Keeps a report's stored term stats from being used with a dictionary other than the one they
 * were computed with. Both the dictionary id and its content hash must equal the ones recorded on
 * the report. Otherwise the call fails with a ValidateException that names the dictionary.
 */
package com.calvitra.dictionarysearch.validator;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.service.dictionary.model.Dictionary;

import java.util.Objects;

import org.springframework.stereotype.Component;

/** Checks that a report's stats are still those of its dictionary. */
@Component
public class DictionarySearchValidator {

    /** A dictionary changed (another hash) since the report's stats were computed is refused until they are refreshed. */
    public void validateForNextgenDocument(final Dictionary dictionary, final ShreddingReport report) throws ValidateException {
        // Objects.equals counts two nulls as equal. A report with a recorded id but no hash fails
        // against any dictionary that has a hash.
        if (!Objects.equals(dictionary.getId(), report.getDictionaryId())
                || !Objects.equals(dictionary.getHash(), report.getDictionaryHash())) {
            throw new ValidateException("The dictionary '" + dictionary.getName()
                    + "' has changed since the report was analysed; refresh the report's stats");
        }
    }
}
