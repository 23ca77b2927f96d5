/*
 * Keeps the name, content type and full byte content that FileDTOMapper reads from a multipart
 * upload.
 */
package com.calvitra.queue.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An uploaded file (or chunk of one) read into memory. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileDTO {
    private String name;
    private String contentType;
    private byte[] content;
}
