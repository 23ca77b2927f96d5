/*
 * For a LOCAL file, the hash is what the later content upload is matched against; the site fields
 * matter only for SHAREPOINT. Both a builder and a no-argument constructor exist, for code and for
 * request binding.
 */
package com.calvitra.queue.domain;

import com.calvitra.queue.domain.enums.FileSourceEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file of an upload request: name, SHA-256 hex of its content and source; a SharePoint file also
 * names its site (host, path) and its folder's path in the site, as the file listing gives it, e.g. "/Shared Documents".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileUploadDTO {
    private String fileName;
    private String hash;
    /**
     * Its name() is what DocumentQueueRepository stores as the row's file source.
     */
    private FileSourceEnum fileSourceEnum;
    private String siteHost;
    private String sitePath;
    private String filePath;
}
