package com.calvitra.response;

/** Error body: an optional machine code and the message. */
public record ErrorResponse(String code, String message) {
}
