/*
 * Sets a nextgen document's type by name and filters document ids by type, delegating both to the
 * repositories.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.repository.DocumentTypeRepository;
import com.calvitra.nextgen.repository.NextGenDocumentTypesRepository;

import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Tags nextgen documents with a document type and picks documents by type. */
@Service
@RequiredArgsConstructor
public class NextGenDocumentTypesService {

    private final NextGenDocumentTypesRepository nextGenDocumentTypesRepository;
    private final DocumentTypeRepository documentTypeRepository;

    /** The ids among documentIds whose type is one of types, in id order. */
    public List<Integer> findNextGenDocIdsByType(final Collection<String> types, final Collection<Integer> documentIds) {
        // A null or empty id list returns an empty list without running a query; the types are
        // passed on unchecked.
        if (documentIds == null || documentIds.isEmpty()) {
            return List.of();
        }
        return nextGenDocumentTypesRepository.findIdsByType(types, documentIds);
    }

    public void createSaveNewNextgenDocumentTypes(final int documentId, final String typeName) {
        // The type name is resolved through DocumentTypeRepository.fetchByName, and whatever that
        // returns is written onto the document.
        nextGenDocumentTypesRepository.updateDocument(documentId, documentTypeRepository.fetchByName(typeName));
    }

    public void updateDocumentType(final int documentId, final String typeName) {
        // Setting a type and changing it follow the same path, so both calls behave alike.
        createSaveNewNextgenDocumentTypes(documentId, typeName);
    }
}
