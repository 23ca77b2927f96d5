package com.calvitra.nextgen.exception;

public class DocumentNotFoundException extends Exception {
    public DocumentNotFoundException(final String message) {
        super(message);
    }
}
