/*
 * Immutable Lombok value assembled through its builder; docCountDisplay is a ready-made string,
 * not a number.
 */
package com.calvitra.dto;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Value;

/** A folder's name, creator, creation date and documents (FolderService.getFolderInfo). */
@Value
@Builder
public class FolderInfo {
    Integer folderId;
    String folderName;
    String docCountDisplay;
    String username;
    Date creationDate;
    List<DocumentInfo> documents;
}
