/*
 * Mutable request body, filled through the no-argument constructor and setters; nothing here keeps
 * either field from being null.
 */
package com.calvitra.queue.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An upload request: the files and the folder they go to. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentsDTO {
    private Integer folderId;
    private List<FileUploadDTO> files;
}
