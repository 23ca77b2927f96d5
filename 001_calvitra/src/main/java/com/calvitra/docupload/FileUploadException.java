/*
 * Checked exception for upload failures, carrying a message and, in the second constructor, the
 * underlying cause.
 */
package com.calvitra.docupload;

/** An uploaded document that is refused or cannot be stored or analysed. */
public class FileUploadException extends Exception {

    public FileUploadException(final String message) {
        super(message);
    }

    public FileUploadException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
