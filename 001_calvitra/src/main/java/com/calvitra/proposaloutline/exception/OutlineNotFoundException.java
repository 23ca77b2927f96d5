/*
 * Unchecked, message-only exception; the owner resolver throws it for owners outside the
 * workspace.
 */
package com.calvitra.proposaloutline.exception;

public class OutlineNotFoundException extends RuntimeException {

    public OutlineNotFoundException(String message) {
        super(message);
    }
}
