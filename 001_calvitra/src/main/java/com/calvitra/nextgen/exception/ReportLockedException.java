/*
 * LockedException subtype, so catching LockedException covers reports and documents alike.
 */
package com.calvitra.nextgen.exception;

/** Refusal to lock or unlock a report another user holds. */
public class ReportLockedException extends LockedException {
    public ReportLockedException(final String message) {
        super(message);
    }
}
