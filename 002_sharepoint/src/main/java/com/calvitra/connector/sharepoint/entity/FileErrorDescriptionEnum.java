/*
 * Each constant carries a fixed user message, returned by getMessage, that tells apart a general
 * failure, a missing permission and a missing file.
 */
package com.calvitra.connector.sharepoint.entity;

/** User-facing reasons a document could not be fetched. */
public enum FileErrorDescriptionEnum {

    FILE_GENERIC_ERROR("The file could not be retrieved from SharePoint"),
    FILE_NO_PERMISSION("You do not have permission to read this file in SharePoint"),
    FILE_NOT_FOUND("The file was not found in SharePoint");

    private final String message;

    FileErrorDescriptionEnum(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
