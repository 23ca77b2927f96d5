/*
 * Checked error that pairs a message with an ErrorCode; each code holds the fixed string clients
 * get, and ReportNameErrorResponse.from copies it into the response body.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

/** A report name was refused; the code tells the client which rule it broke. */
@Getter
public class ReportNameValidationException extends Exception {
    private final ErrorCode errorCode;

    public ReportNameValidationException(final ErrorCode errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    @Getter
    public enum ErrorCode {
        INVALID_FORMAT("REPORT_NAME_INVALID"),
        DUPLICATE("REPORT_NAME_DUPLICATE");

        /**
         * Changing these strings changes what clients receive.
         */
        private final String code;

        ErrorCode(final String code) {
            this.code = code;
        }
    }
}
