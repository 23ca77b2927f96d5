/*
 * Static helpers that reach repositories through ApplicationContextUtils, so they work only once
 * the Spring context is set. They create a document record in a folder, list a folder's document
 * names, and copy stored content into temporary files. Each proxy call creates a new temporary
 * file that the caller owns and must pass to release (or delete) when done.
 */
package com.calvitra.utils;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.systemadmin.repository.BigFileRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/** Document records and temporary local copies of stored document content. */
@Slf4j
public final class FileSystemUtils {

    private FileSystemUtils() {
    }

    /**
     * Creates the document record in the folder (with the folder's dictionary) and returns its id.
     * A name already in the folder gives a SQLException caused by the unique violation.
     */
    public static int createDocumentId(final int workspaceId, final Folder folder, final String documentName) throws SQLException {
        final VTDocument doc = new VTDocument();
        doc.setName(documentName);
        doc.setFolderId(folder.getId());
        doc.setDictionaryId(folder.getDictionaryId());
        doc.setWorkspaceId(workspaceId);
        return ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class).createDocument(doc);
    }

    /** A temporary file holding the document's stored content; hand it back with release. */
    public static File proxy(final int folderId, final int docId) throws IOException {
        // The whole content is held in memory before it is written; a null result means nothing is
        // stored and is turned into FileNotFoundException.
        final byte[] content = ApplicationContextUtils.getApplicationContext().getBean(BigFileRepository.class).load(folderId, docId);
        if (content == null) {
            throw new FileNotFoundException("No content stored for document " + docId + " of folder " + folderId);
        }
        // With a null suffix createTempFile uses ".tmp", so document 7 gives a name like
        // vtdoc-7-<random>.tmp in the system temp folder.
        final File file = File.createTempFile("vtdoc-" + docId + "-", null);
        Files.write(file.toPath(), content);
        return file;
    }

    /** A temporary file holding the nextgen document's stored content; hand it back with release. */
    public static File proxy(final int nextgenDocumentId) {
        try {
            final File file = File.createTempFile("nextgen-" + nextgenDocumentId + "-", null);
            ApplicationContextUtils.getApplicationContext().getBean(NextgenDocumentRepository.class)
                    .streamDocumentContentToFile(nextgenDocumentId, file);
            return file;
        } catch (IOException e) {
            // IOException is rethrown unchecked, so this overload declares no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes a temporary file once it is no longer needed. */
    public static void release(final File file) {
        delete(file);
    }

    public static void delete(final File file) {
        // A null or already missing file is a no-op; a failed delete is only logged, never thrown.
        if (file != null && file.exists() && !file.delete()) {
            log.warn("Could not delete {}", file);
        }
    }

    /** The names of the folder's documents in the folder's order. */
    public static List<String> listDocuments(final int folderId) {
        return ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class).getDocumentsInFolder(folderId)
                .stream().map(VTDocument::getName).toList();
    }
}
