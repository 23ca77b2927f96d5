/*
 * Two independent checks that the caller runs: validateFormat looks at the name itself, and
 * rejectIfDuplicate acts on a duplicate flag worked out elsewhere. Both signal failure with
 * ReportNameValidationException, using INVALID_FORMAT or DUPLICATE.
 */
package com.calvitra.nextgen.service.validation;

import com.calvitra.nextgen.exception.ReportNameValidationException;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * The rules for a report's name: not blank, at most 100 characters once trimmed, and none of the
 * characters a download file name cannot hold (the name becomes the exported file's name).
 */
@Component
public class ReportNameValidator {

    static final int MAX_LENGTH = 100;
    /**
     * Rejects < > : " / \ | ? * and every control character (\p{Cntrl}, which includes tab and
     * newline).
     */
    private static final Pattern FORBIDDEN = Pattern.compile("[<>:\"/\\\\|?*\\p{Cntrl}]");

    public void validateFormat(final String name) throws ReportNameValidationException {
        if (name == null || name.isBlank()) {
            throw new ReportNameValidationException(ReportNameValidationException.ErrorCode.INVALID_FORMAT, "The report name is empty.");
        }
        // The checks run in order: empty, then length, then characters. Only the length check
        // trims, so 100 letters with trailing spaces passes, and an over-long name that holds a
        // slash is reported as too long.
        if (name.trim().length() > MAX_LENGTH) {
            throw new ReportNameValidationException(ReportNameValidationException.ErrorCode.INVALID_FORMAT,
                    "The report name is longer than " + MAX_LENGTH + " characters.");
        }
        // find() rejects the name when a single forbidden character appears anywhere, so "Q3/Q4"
        // fails.
        if (FORBIDDEN.matcher(name).find()) {
            throw new ReportNameValidationException(ReportNameValidationException.ErrorCode.INVALID_FORMAT,
                    "The report name contains a character that is not allowed.");
        }
    }

    public void rejectIfDuplicate(final boolean duplicate) throws ReportNameValidationException {
        if (duplicate) {
            throw new ReportNameValidationException(ReportNameValidationException.ErrorCode.DUPLICATE, "A report with this name already exists.");
        }
    }
}
