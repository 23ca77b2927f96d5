/*
 * A REST layer over ProposalDocumentEditorService for editor documents that belong to a proposal.
 * Reads take proposalId as a query parameter alongside the document or version id. Create and
 * revise carry everything in their JSON body. Uploads are scanned by VirusScanService, then
 * converted from docx to HTML, and only then turned into a document. Handlers answer 200 with the
 * service result, or with a fixed message where the service returns nothing.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.nextgen.domain.CreateProposalDocumentRequest;
import com.calvitra.nextgen.domain.UpdateProposalDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorService;
import com.calvitra.security.VirusScanService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The opportunity editor's endpoint layout, keyed by proposalId (required everywhere, since every
 * proposal document belongs to a proposal). Delete, lock and unlock take only the document id.
 */
@RestController
@RequestMapping("/nextgen/document-editors/proposal")
@RequiredArgsConstructor
public class ProposalDocumentEditorController {

    private final ProposalDocumentEditorService proposalDocumentEditorService;
    /**
     * Used only by the upload handler, before the file is converted.
     */
    private final VirusScanService virusScanService;

    @PostMapping
    public ResponseEntity<DocumentEditor> createDocument(@RequestBody CreateProposalDocumentRequest request)
            throws IOException, SQLException, Docx4JException {
        return ResponseEntity.ok(proposalDocumentEditorService.createDocument(request));
    }

    /** Scan first, then convert, then create, as for opportunity uploads. */
    @PostMapping(path = "/upload")
    public ResponseEntity<DocumentEditor> uploadDocument(
            @RequestParam int proposalId,
            @RequestPart("file") MultipartFile file,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source
    ) throws IOException, SQLException, Docx4JException {
        // The scan runs before any conversion, so a scan that throws stops the request before the
        // file's content is read or stored.
        virusScanService.scan(file);
        // Conversion produces the HTML that becomes the editor content. The original bytes are
        // passed on as well, so both forms reach the service.
        String html = proposalDocumentEditorService.convertDocxToHtml(file);
        // title and source are optional, so either can reach the service as null.
        return ResponseEntity.ok(proposalDocumentEditorService.createUploadedDocument(proposalId, title, html, file.getBytes(), source));
    }

    @GetMapping
    public ResponseEntity<List<DocumentEditor>> listDocuments(
            @RequestParam int proposalId,
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer pageSize
    ) {
        // page and pageSize are optional Integers and pass through as null when omitted. Any
        // default paging is decided by the service.
        return ResponseEntity.ok(proposalDocumentEditorService.listDocuments(proposalId, page, pageSize));
    }

    @GetMapping(path = "/{id}")
    public ResponseEntity<DocumentEditor> getDocument(@PathVariable("id") int docId, @RequestParam int proposalId) {
        // The proposal id travels with the document id, so a read always names both.
        return ResponseEntity.ok(proposalDocumentEditorService.getDocument(proposalId, docId));
    }

    @PostMapping(path = "/create-revision")
    public ResponseEntity<DocumentEditor> updateDocumentContent(@RequestBody UpdateProposalDocumentContentRequest request)
            throws SQLException, DocumentLockedException, IOException, Docx4JException {
        // The request body carries the proposal and document to revise. A locked document surfaces
        // as DocumentLockedException from the service.
        return ResponseEntity.ok(proposalDocumentEditorService.updateDocumentContent(request));
    }

    @DeleteMapping(path = "/{id}")
    public ResponseEntity<String> deleteDocument(@PathVariable("id") int id) throws SQLException, DocumentLockedException {
        // Deletion is keyed by the document id alone. The fixed text is sent only if the service
        // returns without throwing.
        proposalDocumentEditorService.deleteNextgenDocument(id);
        return ResponseEntity.ok("Document deleted");
    }

    @PostMapping(path = "/export")
    public ResponseEntity<String> exportToDocx(@RequestParam String title, @RequestParam String html, HttpServletResponse response) {
        // The HTML and title arrive as request parameters, not as a body, and the service is given
        // the servlet response to write the docx to.
        proposalDocumentEditorService.exportHtmlToDocx(title, html, response);
        return ResponseEntity.ok("Export Successful");
    }

    @GetMapping(path = "/{id}/versions")
    public ResponseEntity<List<DocumentEditor>> getDocumentVersions(@PathVariable("id") int docId, @RequestParam int proposalId) {
        // Lists the versions of one document, scoped by the proposal id from the query.
        return ResponseEntity.ok(proposalDocumentEditorService.getDocumentVersions(proposalId, docId));
    }

    @GetMapping(path = "/{id}/version/{versionId}")
    public ResponseEntity<DocumentEditor> getDocumentVersion(@PathVariable("id") int docId, @PathVariable("versionId") int versionId,
            @RequestParam int proposalId) {
        // A single version needs all three ids: proposal, document and version.
        return ResponseEntity.ok(proposalDocumentEditorService.getDocumentVersion(proposalId, docId, versionId));
    }

    @GetMapping(path = "/document/lock")
    public ResponseEntity<String> lockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        // Lock and unlock take docId as a query parameter, not a path variable, and differ only in
        // the boolean passed.
        proposalDocumentEditorService.lockDocument(docId, true);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/document/unlock")
    public ResponseEntity<String> unlockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        proposalDocumentEditorService.lockDocument(docId, false);
        return ResponseEntity.ok().build();
    }
}
