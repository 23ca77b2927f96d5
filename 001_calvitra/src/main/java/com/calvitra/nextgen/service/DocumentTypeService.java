/*
 * Lists the document type names exactly as DocumentTypeRepository.fetchAllNames returns them.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.repository.DocumentTypeRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The names of the document types documents can be tagged with. */
@Service
@RequiredArgsConstructor
public class DocumentTypeService {

    private final DocumentTypeRepository documentTypeRepository;

    public List<String> getDocumentTypes() {
        return documentTypeRepository.fetchAllNames();
    }
}
