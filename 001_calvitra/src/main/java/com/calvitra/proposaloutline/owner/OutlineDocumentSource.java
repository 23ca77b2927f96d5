package com.calvitra.proposaloutline.owner;

import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.proposaloutline.dto.ProposalDocumentInfoDto;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.docx4j.openpackaging.exceptions.Docx4JException;

/**
 * Strategy for resolving documents belonging to a specific outline owner type.
 * Each implementation queries the appropriate repository for documents linked
 * to the given workspace.
 */
public interface OutlineDocumentSource {

    /**
     * Names the single owner type this source handles. For an owner with no linked documents, both
     * lookups return an empty list. findDocumentsByIds filters the owner's own documents, so
     * requested IDs outside that set are dropped rather than raising an error.
     */
    OutlineOwnerType supportedType();

    /**
     * Returns all document metadata for the given workspace entity.
     */
    List<ProposalDocumentInfoDto> findDocuments(Integer ownerId, Integer workspaceId);

    /**
     * Returns the matching subset of documents filtered by the given IDs.
     *
     * @param ownerId   the owner ID
     * @param workspaceId the workspace ID
     * @param documentIds specific document IDs to include
     * @return minimal document metadata for IDs that exist in the workspace
     */
    List<ProposalDocumentInfoDto> findDocumentsByIds(Integer ownerId, Integer workspaceId,
                                                     List<Integer> documentIds);

    /**
     * Links a newly created writing document to the owner record.
     */
    void linkWritingDocument(Integer ownerId, Integer documentId, Integer workspaceId);

    /**
     * Creates a new writing document via the appropriate entity-specific
     * document editor service.
     */
    DocumentEditor createWritingDocument(Integer ownerId, String title, String html)
            throws IOException, SQLException, Docx4JException;

}
