/*
 * Unchecked; VisiControllerAdvisor reads its message to choose the response status.
 */
package com.calvitra.visi.exception;

/** A VISI chat request that cannot be served (rate limit, blank prompt). */
public class VisiException extends RuntimeException {
    public VisiException(final String message) {
        super(message);
    }
}
