package com.calvitra.nextgen.service.validation;

import com.calvitra.nextgen.exception.ReportNameValidationException;

import org.springframework.stereotype.Component;

/** The rules of report names: not blank, at most MAX_LENGTH characters once trimmed, and unique where the caller looks. */
@Component
public class ReportNameValidator {

    public static final int MAX_LENGTH = 255;

    public void validateFormat(final String name) throws ReportNameValidationException {
        if (name == null || name.isBlank() || name.trim().length() > MAX_LENGTH) {
            throw new ReportNameValidationException(ReportNameValidationException.ErrorCode.INVALID_FORMAT,
                    "A report name must have 1 to " + MAX_LENGTH + " characters");
        }
    }

    public void rejectIfDuplicate(final boolean duplicate) throws ReportNameValidationException {
        if (duplicate) {
            throw new ReportNameValidationException(ReportNameValidationException.ErrorCode.DUPLICATE,
                    "A report with this name already exists");
        }
    }
}
