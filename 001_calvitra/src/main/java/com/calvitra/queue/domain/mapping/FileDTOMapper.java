/*
 * Reads a multipart upload fully into a FileDTO, turning the checked IOException into an
 * UncheckedIOException that names the file.
 */
package com.calvitra.queue.domain.mapping;

import com.calvitra.queue.domain.FileDTO;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.web.multipart.MultipartFile;

public final class FileDTOMapper {

    private FileDTOMapper() {
    }

    public static FileDTO toFileDTO(final MultipartFile file) {
        try {
            // getBytes loads the whole file into memory at once.
            return new FileDTO(file.getOriginalFilename(), file.getContentType(), file.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the uploaded file " + file.getOriginalFilename(), e);
        }
    }
}
