/*
 * Each constant carries the code string clients receive, read through the Lombok-generated
 * getErrorCode.
 */
package com.calvitra.dto.response.dictionary;

import lombok.Getter;

/** Error codes of dictionary failures, as the client sees them. */
@Getter
public enum DictionaryErrorCode {
    DICTIONARY_NOT_FOUND("DICTIONARY_NOT_FOUND");

    private final String errorCode;

    DictionaryErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }
}
