/*
 * A checked exception carrying only a message, so callers must catch it or declare it.
 */
package com.calvitra.common.exception;

/** A folder request that cannot be carried out (bad or duplicate name). */
public class FolderException extends Exception {

    public FolderException(final String message) {
        super(message);
    }
}
