/*
 * Unchecked exception for failed fetcher calls, built from a message alone or with its underlying
 * cause kept.
 */
package com.calvitra.opportunitiesfetcher;

/** A failed call to the opportunities fetcher service. */
public class OpportunitiesFetcherException extends RuntimeException {

    public OpportunitiesFetcherException(final String message) {
        super(message);
    }

    public OpportunitiesFetcherException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
