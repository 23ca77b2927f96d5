/*
 * A LockedException for documents, so catching LockedException also catches it.
 */
package com.calvitra.nextgen.exception;

public class DocumentLockedException extends LockedException {
    public DocumentLockedException(final String message) {
        super(message);
    }
}
