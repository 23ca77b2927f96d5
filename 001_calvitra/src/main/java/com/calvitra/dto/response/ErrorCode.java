/*
 * Contract pairing a machine-readable code with the message used when no other is given.
 */
package com.calvitra.dto.response;

/** An error code with its default message, as sent to clients. */
public interface ErrorCode {

    String getCode();

    String getDefaultMessage();
}
