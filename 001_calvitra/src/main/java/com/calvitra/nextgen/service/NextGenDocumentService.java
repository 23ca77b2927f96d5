/*
 * Serves a workspace's documents to callers. It lists them by their owning entity, changes a
 * document's type, deletes documents, and streams stored content to an HTTP response. Listing
 * queries the repository once per entity kind, then stamps each result with its origin kind and
 * origin id; proposal and misc-analysis listings also attach linked outline items, fetched one
 * document at a time. Download and inline streaming both load the document within the workspace,
 * copy its content to a temp file and pass that file to TermListManager. A downloaded .docx first
 * gets custom metadata properties built from its document queue entry.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentType;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.DocumentException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.DocumentStreamingException;
import com.calvitra.nextgen.mapper.EntityMapper;
import com.calvitra.nextgen.repository.DocumentTypeRepository;
import com.calvitra.nextgen.repository.NextGenDocumentTypesRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.service.ProposalOutlineService;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.report.TermListManager;
import com.calvitra.utils.FileTypeUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class NextGenDocumentService {

    /**
     * Prefix for the temp file created in streamDocument, with the id appended, so document 42
     * gets a temp file whose name starts with "NextgenDocument-42" and is followed by the random
     * part Files.createTempFile adds.
     */
    public static final String NEXTGEN_DOCUMENT_PREFIX = "NextgenDocument-";

    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final NextGenDocumentTypesRepository nextGenDocumentTypesRepository;
    private final DocumentTypeRepository documentTypeRepository;
    private final ContextManagerService contextManagerService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final ProposalRepository proposalRepository;
    private final DocxCustomPropertyWriterService docxCustomPropertyWriter;
    private final DocumentQueueRepository documentQueueRepository;
    private final ProposalOutlineService proposalOutlineService;

    /**
     * Pure delegation: search, paging and sorting are all applied by the repository query.
     */
    public List<NextgenDocument> fetchWorkspaceDocuments(Integer workspaceId, String search, int pageNumber, int pageSize,
                                                         String sortColumn, String sortOrder, EntityTypeEnum entityType,
                                                         Integer entityId) {
        return nextgenDocumentRepository.findWorkspaceDocumentsPageable(workspaceId, search, pageNumber, pageSize, sortColumn, sortOrder,
                entityType, entityId);
    }

    /**
     * Runs four separate queries and concatenates them in a fixed order (opportunity, proposal,
     * contract, misc analysis) with no re-sorting; only origin is stamped here, and originId is
     * not set.
     */
    public List<NextgenDocument> fetchAllWorkspaceDocuments(Integer workspaceId) {
        List<NextgenDocument> opportunities = nextgenDocumentRepository.findAllOpportunityDocumentsByWorkspace(workspaceId);
        setOrigin(opportunities, EntityTypeEnum.OPPORTUNITY);
        List<NextgenDocument> proposals = nextgenDocumentRepository.findAllProposalDocumentsByWorkspace(workspaceId);
        setOrigin(proposals, EntityTypeEnum.PROPOSAL);
        List<NextgenDocument> contracts = nextgenDocumentRepository.findAllContractDocumentsByWorkspace(workspaceId);
        setOrigin(contracts, EntityTypeEnum.CONTRACT);
        List<NextgenDocument> miscAnalyses = nextgenDocumentRepository.findAllMiscAnalysisDocumentsByWorkspace(workspaceId);
        setOrigin(miscAnalyses, EntityTypeEnum.MISC_ANALYSIS);
        List<NextgenDocument> all = new ArrayList<>(opportunities);
        all.addAll(proposals);
        all.addAll(contracts);
        all.addAll(miscAnalyses);
        return all;
    }

    /**
     * entityType picks the branch: OPPORTUNITY, CONTRACT and MISC_ANALYSIS return that entity's
     * own documents. Any other value, including null (the constant-first equals call never
     * throws), treats entityId as a proposal id and lets originFilter choose what to return.
     */
    public List<NextgenDocument> fetchNextgenDocuments(Integer workspaceId, EntityTypeEnum entityType, Integer entityId,
                                                       EntityTypeEnum originFilter) {
        if (EntityTypeEnum.OPPORTUNITY.equals(entityType)) {
            List<NextgenDocument> opportunityDocuments =
                    nextgenDocumentRepository.findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(workspaceId, entityId);
            setOrigin(opportunityDocuments, EntityTypeEnum.OPPORTUNITY);
            setOriginId(opportunityDocuments, entityId);
            return opportunityDocuments;
        }
        if (EntityTypeEnum.CONTRACT.equals(entityType)) {
            List<NextgenDocument> contractDocuments =
                    nextgenDocumentRepository.findContractDocumentByWorkspaceAndContractId(workspaceId, entityId);
            setOrigin(contractDocuments, EntityTypeEnum.CONTRACT);
            setOriginId(contractDocuments, entityId);
            return contractDocuments;
        }
        if (EntityTypeEnum.MISC_ANALYSIS.equals(entityType)) {
            List<NextgenDocument> miscAnalysisDocuments =
                    nextgenDocumentRepository.findMiscAnalysisDocumentsByWorkspaceAndMiscAnalysisId(workspaceId, entityId);
            setOrigin(miscAnalysisDocuments, EntityTypeEnum.MISC_ANALYSIS);
            setOriginId(miscAnalysisDocuments, entityId);
            appendLinkedItems(miscAnalysisDocuments, OutlineOwnerType.MISC_ANALYSIS, entityId, workspaceId);
            return miscAnalysisDocuments;
        }
        // remaining case: entityId is a proposal id
        int opportunityId = proposalRepository.getOpportunityIdForProposal(entityId);
        // PROPOSAL filter: only this proposal's documents, each carrying its linked outline items.
        if (EntityTypeEnum.PROPOSAL.equals(originFilter)) {
            List<NextgenDocument> proposalDocuments =
                    nextgenDocumentRepository.findProposalDocumentsByWorkspaceAndProposalId(workspaceId, entityId);
            setOrigin(proposalDocuments, EntityTypeEnum.PROPOSAL);
            setOriginId(proposalDocuments, entityId);
            appendLinkedItems(proposalDocuments, OutlineOwnerType.PROPOSAL, entityId, workspaceId);
            return proposalDocuments;
        }
        // OPPORTUNITY filter: the parent opportunity's documents, whose originId is the
        // opportunity id rather than the proposal id that was passed in.
        if (EntityTypeEnum.OPPORTUNITY.equals(originFilter)) {
            List<NextgenDocument> opportunityDocuments =
                    nextgenDocumentRepository.findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(workspaceId, opportunityId);
            setOrigin(opportunityDocuments, EntityTypeEnum.OPPORTUNITY);
            setOriginId(opportunityDocuments, opportunityId);
            return opportunityDocuments;
        }
        // no origin filter: scope by opportunity to show opportunity docs + all sibling proposal docs
        List<NextgenDocument> opportunityResults =
                nextgenDocumentRepository.findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(workspaceId, opportunityId);
        setOrigin(opportunityResults, EntityTypeEnum.OPPORTUNITY);
        setOriginId(opportunityResults, opportunityId);
        List<NextgenDocument> proposalDocuments =
                nextgenDocumentRepository.findProposalDocumentsByWorkspaceAndOpportunityId(workspaceId, opportunityId);
        setOrigin(proposalDocuments, EntityTypeEnum.PROPOSAL);
                setOriginId(proposalDocuments, entityId);
                appendLinkedItems(proposalDocuments, OutlineOwnerType.PROPOSAL, entityId, workspaceId);
        List<NextgenDocument> combined = new ArrayList<>(opportunityResults);
        combined.addAll(proposalDocuments);
        // Both lists are merged by lower-cased name, so "b.pdf" sorts after "A.docx" regardless of
        // origin.
        combined.sort(Comparator.comparing(d -> d.getName().toLowerCase()));
        return combined;
    }

    /**
     * Makes one getLinkedItems call per document, with the same owner for all of them. A failure
     * for one document is logged and replaced by an empty list, so the listing still returns and
     * the other documents keep their items.
     */
    private void appendLinkedItems(List<NextgenDocument> docs, OutlineOwnerType ownerType, int ownerId, int workspaceId) {
        docs.forEach(doc -> {
            try {
                doc.setLinkedOutlineItems(proposalOutlineService.getLinkedItems(ownerType, ownerId, doc.getId(), workspaceId));
            } catch (Exception e) {
                log.warn("Failed to fetch linked outline items for documentId={}, ownerId={}: {}", doc.getId(), ownerId, e.getMessage());
                doc.setLinkedOutlineItems(List.of());
            }
        });
    }

    /**
     * Both id and type are checked before any write. The type name is resolved to a DocumentType
     * row and stored on the document. Only after the update succeeds are the Intercom TAG_DOCUMENT
     * event and the workspace activity entry sent, so an SQLException from the update skips both.
     */
    public void patchNextgenDocument(NextgenDocument nextgenDocument) throws SQLException {
        Integer id = nextgenDocument.getId();
        if (id == null) {
            throw new IllegalArgumentException("id is required");
        }
        String newType = nextgenDocument.getType();
        if (newType == null) {
            throw new IllegalArgumentException("type is required");
        }
        DocumentType documentType = documentTypeRepository.fetchByName(newType);
        nextGenDocumentTypesRepository.updateDocument(id, documentType);
        Context ctx = contextManagerService.getContext();
        intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.TAG_DOCUMENT.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(contextManagerService.getContext().getWorkspaceId(), ctx.getUsername(), null, null, null,
                110);
    }

    /**
     * The deleted-row count is only logged, so an id that matches nothing logs 0 and returns
     * normally.
     */
    public void deleteNextgenDocument(Integer id) {
        int deletedRows = nextgenDocumentRepository.deleteNextgenDocument(id);
        log.info("Deleted {} row from NEXTGEN_DOCUMENT for id {}", deletedRows, id);
    }

    /**
     * The NotExcel value selects a query that excludes Excel files; any other DocType filters by
     * exactly that type. Both queries are scoped to the workspace from the current context. The
     * result carries only id, name, fileType and source, and fileType is recomputed from the file
     * name rather than read from the row.
     */
    public List<NextgenDocument> getDocuments(int nextgenEntityId, FileTypeUtils.DocType fileType) {
        var docs = (fileType != FileTypeUtils.DocType.NotExcel)
                ? nextgenDocumentRepository.getDocumentsByEntityAndType(contextManagerService.getContext().getWorkspaceId(), nextgenEntityId,
                fileType)
                : nextgenDocumentRepository.getDocumentsByEntityAndNotExcel(contextManagerService.getContext().getWorkspaceId(), nextgenEntityId);

        return docs.stream().map(doc -> NextgenDocument.builder()
                .id(doc.getId())
                .name(doc.getName())
                .fileType(FileTypeUtils.getDocType(doc.getName()))
                .source(doc.getSource())
                .build()).toList();
    }

    public void downloadNextgenDocument(Integer workspaceId, int id, HttpServletRequest request, HttpServletResponse response)
            throws DocumentException {
        // Content presence is checked before the record is loaded, so a document without stored
        // content fails as not found without reaching source validation.
        if (!nextgenDocumentRepository.hasContent(id)) {
            throw new DocumentNotFoundException("Document not found with id: " + id + " in workspace: " + workspaceId);
        }
        try {
            com.calvitra.documentstore.db.tables.pojos.NextgenDocument dbDocument = getDocument(id, workspaceId);
            NextgenDocument document = EntityMapper.nextgenDocumentToNextgenDocumentDTO(dbDocument);
            validateFileSource(id, document);
            streamDocument(document.getName(), true, id, request, response);
        } catch (IOException e) {
            throw new DocumentStreamingException("Error while streaming document with id " + id);
        }
    }

    /**
     * Inline viewing skips the content check and the source check that download performs, and
     * passes isDownload false, so no .docx properties are injected.
     */
    public void streamNextgenDocument(Integer workspaceId, int id, HttpServletRequest request, HttpServletResponse response)
            throws DocumentException {
        try {
            var document = getDocument(id, workspaceId);
            streamDocument(document.getName(), false, id, request, response);
        } catch (IOException e) {
            throw new DocumentStreamingException("Error while streaming document with id " + id);
        }
    }

    private void validateFileSource(int id, NextgenDocument document) throws DocumentException {
        String source = document.getSource();

        // Only LOCAL and SAM_GOV sources pass; a null source matches neither name and is rejected.
        if (!FileSourceEnum.LOCAL.name().equals(source) && !FileSourceEnum.SAM_GOV.name().equals(source)) {
            throw new DocumentException("Document with id " + id + " has an unsupported source type for download");
        }
    }

    private void streamDocument(String documentName, boolean isDownload, int id, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Content goes to disk first so that properties can be written into the file before it is
        // streamed, which makes the client receive the modified file.
        Path tmpFilePath = Files.createTempFile(NEXTGEN_DOCUMENT_PREFIX + id, "");
        try {
            nextgenDocumentRepository.streamDocumentContentToFile(id, tmpFilePath.toFile());
            // The extension test is case-insensitive, so "Report.DOCX" also gets properties on
            // download.
            if (isDownload && documentName.toLowerCase().endsWith(".docx")) {
                injectVtPropertiesIfAbsent(id, tmpFilePath.toFile(), documentName);
            }
            TermListManager manager = new TermListManager(request);
            manager.streamDocument(documentName, tmpFilePath.toFile(), isDownload, request, response);
        } finally {
            // Runs even when copying, injecting or streaming throws, so each call removes its own
            // temp file.
            Files.deleteIfExists(tmpFilePath);
        }
    }

    private com.calvitra.documentstore.db.tables.pojos.NextgenDocument getDocument(int id, int workspaceId)
            throws DocumentNotFoundException {
        // The lookup combines id and workspace, so a document that exists in another workspace is
        // reported as not found here.
        com.calvitra.documentstore.db.tables.pojos.NextgenDocument document =
                nextgenDocumentRepository.findByIdAndWorkspace(id, workspaceId);
        if (document == null) {
            throw new DocumentNotFoundException("Document not found with id: " + id + " in workspace: " + workspaceId);
        }
        return document;
    }

    private void setOrigin(List<NextgenDocument> docs, EntityTypeEnum origin) {
        docs.forEach(doc -> doc.setOrigin(origin));
    }

    private void setOriginId(List<NextgenDocument> docs, Integer originId) {
        docs.forEach(doc -> doc.setOriginId(originId));
    }

    /**
     * A file that already holds vt-metadata-documentId is left untouched, so repeated downloads do
     * not rewrite it. Without a queue entry, the file is streamed unchanged. Every exception is
     * caught and logged, so a failed injection never stops the download.
     */
    private void injectVtPropertiesIfAbsent(int nextgenDocumentId, File docxFile, String documentName) {
        try {
            if (docxCustomPropertyWriter.hasProperty(docxFile, "vt-metadata-documentId")) {
                return;
            }
            Optional<DocumentQueue> queueEntry = documentQueueRepository.findByNextgenDocumentId(nextgenDocumentId);
            if (queueEntry.isEmpty()) {
                log.warn("No DocumentQueue entry for nextgen document id {}, skipping property injection", nextgenDocumentId);
                return;
            }
            DocumentQueue dq = queueEntry.get();
            // LinkedHashMap keeps the properties in the order they are put, so they are passed to
            // the writer in that same order.
            Map<String, String> props = new LinkedHashMap<>();
            props.put("vt-metadata-documentId", String.valueOf(nextgenDocumentId));
            props.put("vt-metadata-entityType", dq.getEntityType().getLiteral());
            // entityId is the only optional property; the entity type, name and workspace id are
            // always written.
            if (dq.getEntityId() != null) {
                props.put("vt-metadata-entityId", dq.getEntityId().toString());
            }
            props.put("vt-metadata-documentName", documentName);
            props.put("vt-metadata-workspaceId", dq.getWorkspaceId().toString());
            docxCustomPropertyWriter.writeProperties(docxFile, props);
        } catch (Exception e) {
            log.warn("Failed to inject VT custom properties for document id {}: {}", nextgenDocumentId, e.getMessage());
        }
    }
}
