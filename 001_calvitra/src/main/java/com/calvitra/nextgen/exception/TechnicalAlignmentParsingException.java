/*
 * Checked error carrying only the message the thrower supplies.
 */
package com.calvitra.nextgen.exception;

public class TechnicalAlignmentParsingException extends Exception {
    public TechnicalAlignmentParsingException(final String message) {
        super(message);
    }
}
