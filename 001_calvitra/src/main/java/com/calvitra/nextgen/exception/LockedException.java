/*
 * Checked base of DocumentLockedException and ReportLockedException, holding only a message.
 */
package com.calvitra.nextgen.exception;

/** Refusal to lock or unlock something another user holds. */
public class LockedException extends Exception {
    public LockedException(final String message) {
        super(message);
    }
}
