/*
 * Checked failure of a repository call. Constructors without a status leave responseCode at 0 and
 * reasonPhrase null, which marks a failure that had no HTTP response. Only errorMessage can be
 * filled in after construction.
 */
package com.calvitra.docrepostarter.exceptions;

/** A call to the document repository failed; carries the HTTP status and the repository's message when there was one. */
public class ApiRequestException extends Exception {

    private final int responseCode;
    private final String reasonPhrase;
    /**
     * Not final, unlike the status fields, because it is the one field that setErrorMessage can
     * change after the exception exists.
     */
    private String errorMessage;

    public ApiRequestException(final String message) {
        this(message, 0, null, null);
    }

    /**
     * Wraps an underlying cause; responseCode is 0 and both reasonPhrase and errorMessage are
     * null.
     */
    public ApiRequestException(final String message, final Throwable cause) {
        super(message, cause);
        this.responseCode = 0;
        this.reasonPhrase = null;
    }

    public ApiRequestException(final String message, final int responseCode, final String reasonPhrase) {
        this(message, responseCode, reasonPhrase, null);
    }

    public ApiRequestException(final String message, final int responseCode, final String reasonPhrase,
                               final String errorMessage) {
        super(message);
        this.responseCode = responseCode;
        this.reasonPhrase = reasonPhrase;
        this.errorMessage = errorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
