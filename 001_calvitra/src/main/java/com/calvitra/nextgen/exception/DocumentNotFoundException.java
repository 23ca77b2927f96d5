/*
 * Subtype of DocumentException, so catching the base also catches this.
 */
package com.calvitra.nextgen.exception;

public class DocumentNotFoundException extends DocumentException {
    public DocumentNotFoundException(final String message) {
        super(message);
    }
}
