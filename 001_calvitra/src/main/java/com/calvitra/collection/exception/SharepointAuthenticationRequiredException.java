/*
 * Unchecked exception carrying only a message, so it can leave methods that declare no throws
 * clause.
 */
package com.calvitra.collection.exception;

/** The session holds no usable SharePoint tokens; the user has to authorize again. */
public class SharepointAuthenticationRequiredException extends RuntimeException {

    public SharepointAuthenticationRequiredException(final String message) {
        super(message);
    }
}
