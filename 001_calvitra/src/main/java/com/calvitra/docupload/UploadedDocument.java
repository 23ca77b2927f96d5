/*
 * Mutable Lombok bean passed between upload steps; folderId is an Integer so it can stay null,
 * while the int fields default to 0.
 */
package com.calvitra.docupload;

import java.io.File;

import lombok.Data;

/** An uploaded file on its way into a folder: its temp copy, target and the user it is uploaded for. */
@Data
public class UploadedDocument {
    private File uploadedFile;
    private int workspaceId;
    private String username;
    private int docId;
    private Integer folderId;
    private String docRef;
    private String docSet;
}
