/*
 * Resolves, links and creates documents for proposal owners. Linked document IDs come from the
 * proposal docs repository and are read from the NEXTGEN_DOCUMENT table as id, name, source and
 * file-type rows; the ID-filtered lookup narrows that full list. New writing documents are built
 * by the proposal editor service.
 */
package com.calvitra.proposaloutline.owner;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.nextgen.domain.CreateProposalDocumentRequest;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.repository.ProposalDocsRepository;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorService;
import com.calvitra.proposaloutline.dto.ProposalDocumentInfoDto;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProposalDocumentSource implements OutlineDocumentSource {

    private final ProposalDocsRepository proposalDocsRepository;

    private final DSLContext dslContext;

    @Lazy
    @Autowired
    private ProposalDocumentEditorService proposalDocumentEditorService;

    @Override
    public OutlineOwnerType supportedType() {
        return OutlineOwnerType.PROPOSAL;
    }

    @Override
    public List<ProposalDocumentInfoDto> findDocuments(Integer ownerId, Integer workspaceId) {
        // Arguments go to the repository as workspace ID, then owner ID.
        List<Integer> documentIds = proposalDocsRepository.fetchNextgenDocumentIdsByProposalId(workspaceId, ownerId);
        // Returns early, so a proposal without documents never reaches the document table query.
        if (documentIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Row order is left to the database, since no ORDER BY is applied.
        return dslContext.select(
                        Tables.NEXTGEN_DOCUMENT.ID,
                        Tables.NEXTGEN_DOCUMENT.NAME,
                        Tables.NEXTGEN_DOCUMENT.SOURCE,
                        Tables.NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(Tables.NEXTGEN_DOCUMENT)
                .where(Tables.NEXTGEN_DOCUMENT.ID.in(documentIds))
                .fetchInto(ProposalDocumentInfoDto.class);
    }

    @Override
    public List<ProposalDocumentInfoDto> findDocumentsByIds(Integer ownerId, Integer workspaceId,
                                                            List<Integer> documentIds) {
        // Requested IDs not linked to the proposal are dropped: linked [2, 4] and requested [4, 7]
        // give only document 4.
        return findDocuments(ownerId, workspaceId).stream()
                .filter(doc -> documentIds.contains(doc.getId()))
                .toList();
    }

    @Override
    public void linkWritingDocument(Integer ownerId, Integer documentId, Integer workspaceId) {
        proposalDocsRepository.createProposalDocumentLink(ownerId, documentId);
    }

    @Override
    public DocumentEditor createWritingDocument(Integer ownerId, String title, String html)
            throws IOException, SQLException, Docx4JException {
        CreateProposalDocumentRequest request = new CreateProposalDocumentRequest();
        // The owner ID is used as the proposal ID; IOException, SQLException and Docx4JException
        // propagate to the caller.
        request.setProposalId(ownerId);
        request.setTitle(title);
        request.setHtml(html);
        return proposalDocumentEditorService.createDocument(request);
    }

}
