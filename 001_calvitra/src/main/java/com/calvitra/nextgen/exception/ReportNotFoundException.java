/*
 * Checked error carrying only the message the thrower supplies.
 */
package com.calvitra.nextgen.exception;

public class ReportNotFoundException extends Exception {
    public ReportNotFoundException(final String message) {
        super(message);
    }
}
