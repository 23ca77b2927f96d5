/*
 * Checked exception for report failures; its only constructor takes both a message and the
 * underlying cause.
 */
package com.calvitra.docx.exception;

/** A Word report could not be built or saved. */
public class WordReportException extends Exception {

    public WordReportException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
