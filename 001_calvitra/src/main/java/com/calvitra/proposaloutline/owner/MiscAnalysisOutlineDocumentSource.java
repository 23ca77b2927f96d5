/*
 * Resolves, links and creates documents for misc-analysis owners. The analysis's linked document
 * IDs come from the misc-analysis repository and are then read from the NEXTGEN_DOCUMENT table as
 * id, name, source and file-type rows; the ID-filtered lookup reuses that full lookup. New writing
 * documents are built by the misc-analysis editor service.
 */
package com.calvitra.proposaloutline.owner;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.nextgen.domain.CreateMiscAnalysisDocumentRequest;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.service.documenteditor.MiscAnalysisDocumentEditorService;
import com.calvitra.proposaloutline.dto.ProposalDocumentInfoDto;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MiscAnalysisOutlineDocumentSource implements OutlineDocumentSource {

    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;

    private final DSLContext dslContext;

    @Lazy
    @Autowired
    private MiscAnalysisDocumentEditorService miscAnalysisDocumentEditorService;

    @Override
    public OutlineOwnerType supportedType() {
        return OutlineOwnerType.MISC_ANALYSIS;
    }

    @Override
    public List<ProposalDocumentInfoDto> findDocuments(Integer ownerId, Integer workspaceId) {
        // The repository receives the workspace ID first and the owner ID second, the reverse of
        // this method's parameter order.
        List<Integer> documentIds = miscAnalysisDocsRepository.findDocumentIdsByAnalysisId(workspaceId, ownerId);
        // An analysis with no linked documents yields an empty list without querying the document
        // table.
        if (documentIds.isEmpty()) {
            return Collections.emptyList();
        }
        return fetchDocumentInfo(documentIds);
    }

    @Override
    public List<ProposalDocumentInfoDto> findDocumentsByIds(Integer ownerId, Integer workspaceId,
                                                            List<Integer> documentIds) {
        // Filters in memory: if the analysis links documents 3, 5 and 8 and documentIds is [5, 9],
        // only document 5 comes back, so unlinked IDs are dropped without error and repeated IDs
        // do not repeat rows.
        return findDocuments(ownerId, workspaceId).stream()
                .filter(doc -> documentIds.contains(doc.getId()))
                .toList();
    }

    @Override
    public void linkWritingDocument(Integer ownerId, Integer documentId, Integer workspaceId) {
        miscAnalysisDocsRepository.linkDocument(ownerId, documentId);
    }

    @Override
    public DocumentEditor createWritingDocument(Integer ownerId, String title, String html)
            throws IOException, SQLException, Docx4JException {
        CreateMiscAnalysisDocumentRequest request = new CreateMiscAnalysisDocumentRequest();
        // The owner ID becomes the misc-analysis ID, and checked exceptions from the editor
        // service propagate unchanged.
        request.setMiscAnalysisId(ownerId);
        request.setTitle(title);
        request.setHtml(html);
        return miscAnalysisDocumentEditorService.createProposalWritingDocument(request);
    }

    private List<ProposalDocumentInfoDto> fetchDocumentInfo(List<Integer> documentIds) {
        // No ORDER BY is applied, so row order is left to the database.
        return dslContext.select(
                        Tables.NEXTGEN_DOCUMENT.ID,
                        Tables.NEXTGEN_DOCUMENT.NAME,
                        Tables.NEXTGEN_DOCUMENT.SOURCE,
                        Tables.NEXTGEN_DOCUMENT.FILE_TYPE)
                .from(Tables.NEXTGEN_DOCUMENT)
                .where(Tables.NEXTGEN_DOCUMENT.ID.in(documentIds))
                .fetchInto(ProposalDocumentInfoDto.class);
    }

}
