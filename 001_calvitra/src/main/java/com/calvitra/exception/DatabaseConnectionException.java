/*
 * A checked exception, so callers must handle a failed connection or declare it; it keeps the
 * underlying cause.
 */
package com.calvitra.exception;

/** No database connection could be had. */
public class DatabaseConnectionException extends Exception {

    public DatabaseConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
