/*
 * Checked base of the document errors, here the not-found and streaming ones.
 */
package com.calvitra.nextgen.exception;

public class DocumentException extends Exception {
    public DocumentException(final String message) {
        super(message);
    }
}
