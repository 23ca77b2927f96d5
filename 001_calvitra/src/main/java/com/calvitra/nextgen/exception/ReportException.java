/*
 * Checked error carrying only the message the thrower supplies.
 */
package com.calvitra.nextgen.exception;

public class ReportException extends Exception {
    public ReportException(final String message) {
        super(message);
    }
}
