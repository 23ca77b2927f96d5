/*
 * Checks folder and document ids against the repositories, loading each by workspace and id. The
 * first one missing raises GenericBadRequestException, which stops the request. The list check
 * returns the loaded documents so callers can use them without loading them again.
 */
package com.calvitra.discovery.utils;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.folder.FolderRepository;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Checks that the folders and documents a request names belong to its workspace. */
@Component
@RequiredArgsConstructor
public class DocumentsValidation {

    private final FolderRepository folderRepository;
    private final DocumentRepository documentRepository;

    public void validateFolder(final int workspaceId, final int folderId) {
        // A null result from the folder lookup is treated as a missing folder.
        if (folderRepository.getFolder(workspaceId, folderId) == null) {
            throw new GenericBadRequestException("Folder " + folderId + " does not exist");
        }
    }

    /** The workspace's documents of the ids, in the ids' order; an id of no such document is refused. */
    public List<VTDocument> validateDocumentsRequest(final int workspaceId, final List<Integer> documentIds) {
        final List<VTDocument> documents = new ArrayList<>();
        // Stops at the first missing id. The list must not be null. A repeated id is loaded and
        // returned once for each time it appears.
        for (Integer documentId : documentIds) {
            documents.add(validateDocumentsRequest(workspaceId, documentId));
        }
        return documents;
    }

    public VTDocument validateDocumentsRequest(final int workspaceId, final Integer documentId) {
        // A null id is refused without a query, with the message "Document null does not exist".
        final VTDocument document = documentId == null ? null : documentRepository.getDocument(workspaceId, documentId);
        if (document == null) {
            throw new GenericBadRequestException("Document " + documentId + " does not exist");
        }
        return document;
    }
}
