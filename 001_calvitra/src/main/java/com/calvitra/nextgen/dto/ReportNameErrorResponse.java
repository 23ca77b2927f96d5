/*
 * Wraps a report-name error code as a response body, e.g. DUPLICATE becomes code
 * REPORT_NAME_DUPLICATE.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.exception.ReportNameValidationException;

public record ReportNameErrorResponse(String code) {
    public static ReportNameErrorResponse from(final ReportNameValidationException.ErrorCode errorCode) {
        return new ReportNameErrorResponse(errorCode.getCode());
    }
}
