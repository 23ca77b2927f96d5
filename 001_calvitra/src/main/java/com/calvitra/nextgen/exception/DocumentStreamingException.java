package com.calvitra.nextgen.exception;

public class DocumentStreamingException extends Exception {
    public DocumentStreamingException(final String message) {
        super(message);
    }
}
