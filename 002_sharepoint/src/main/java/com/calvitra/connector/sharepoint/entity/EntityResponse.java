/*
 * Immutable holder for one response body in two forms. The byte array is stored and returned as
 * given, without copying.
 */
package com.calvitra.connector.sharepoint.entity;

/** A response body read whole, as text and as bytes. */
public class EntityResponse {

    private final String stringContent;
    private final byte[] byteContent;

    public EntityResponse(final String stringContent, final byte[] byteContent) {
        this.stringContent = stringContent;
        this.byteContent = byteContent;
    }

    public String getStringContent() {
        return stringContent;
    }

    public byte[] getByteContent() {
        return byteContent;
    }
}
