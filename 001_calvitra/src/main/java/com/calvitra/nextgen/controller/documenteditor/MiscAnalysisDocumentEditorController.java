/*
 * Serves document editing for misc analyses through one shared service. Documents are either
 * created from a JSON request or uploaded as a file, which is virus-scanned and converted to HTML
 * before the service stores it with the original bytes. Proposal-writing documents get their own
 * create, upload and list routes, and research documents their own list route, beside the general
 * ones. Other routes read single documents and their versions, add revisions, archive, export HTML
 * to DOCX and toggle a document lock.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.nextgen.domain.CreateMiscAnalysisDocumentRequest;
import com.calvitra.nextgen.domain.UpdateMiscAnalysisDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.service.documenteditor.MiscAnalysisDocumentEditorService;
import com.calvitra.security.VirusScanService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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

@Slf4j
@RestController
@RequestMapping("/nextgen/document-editors/misc-analysis")
@RequiredArgsConstructor
public class MiscAnalysisDocumentEditorController {

    private final MiscAnalysisDocumentEditorService miscAnalysisDocumentEditorService;
    private final VirusScanService virusScanService;

    /**
     * The JSON body is passed to the service unchanged; this handler adds no checks of its own.
     */
    @PostMapping
    public ResponseEntity<DocumentEditor> createDocument(
            @RequestBody CreateMiscAnalysisDocumentRequest request
    ) throws IOException, SQLException, Docx4JException {
        DocumentEditor created = miscAnalysisDocumentEditorService.createDocument(request);
        return ResponseEntity.ok(created);
    }

    /**
     * The general upload takes no source parameter, unlike the proposal-writing upload below. The
     * scan runs first, so a throwing scan stops conversion and storage.
     */
    @PostMapping(path = "/upload")
    public ResponseEntity<DocumentEditor> uploadDocument(
            @RequestParam Integer miscAnalysisId,
            @RequestPart("file") MultipartFile file,
            @RequestParam(value = "title", required = false) String title
    ) throws IOException, SQLException, Docx4JException {
        virusScanService.scan(file);
        String html = miscAnalysisDocumentEditorService.convertDocxToHtml(file);
        // The converted HTML and the raw file bytes are both handed over, and an absent title
        // arrives as null.
        DocumentEditor created = miscAnalysisDocumentEditorService.createUploadedDocument(miscAnalysisId, title, html, file.getBytes());
        return ResponseEntity.ok(created);
    }

    /**
     * page and pageSize are optional boxed integers, so either reaches the service as null when
     * omitted.
     */
    @GetMapping
    public ResponseEntity<List<DocumentEditor>> listDocuments(
            @RequestParam Integer miscAnalysisId,
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer pageSize
    ) {
        List<DocumentEditor> documents = miscAnalysisDocumentEditorService.listDocuments(miscAnalysisId, page, pageSize);
        return ResponseEntity.ok(documents);
    }

    /**
     * Uses the same request type as the general create route, but goes to a separate service
     * method for proposal-writing documents.
     */
    @PostMapping(path = "/proposal-writing")
    public ResponseEntity<DocumentEditor> createProposalWritingDocument(
            @RequestBody CreateMiscAnalysisDocumentRequest request
    ) throws IOException, SQLException, Docx4JException {
        DocumentEditor created = miscAnalysisDocumentEditorService.createProposalWritingDocument(request);
        return ResponseEntity.ok(created);
    }

    /**
     * Mirrors the general upload with an extra optional source enum. A value that matches no enum
     * constant fails binding before the scan runs.
     */
    @PostMapping(path = "/proposal-writing/upload")
    public ResponseEntity<DocumentEditor> uploadProposalWritingDocument(
            @RequestParam Integer miscAnalysisId,
            @RequestPart("file") MultipartFile file,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source
    ) throws IOException, SQLException, Docx4JException {
        virusScanService.scan(file);
        String html = miscAnalysisDocumentEditorService.convertDocxToHtml(file);
        DocumentEditor created = miscAnalysisDocumentEditorService.createUploadedProposalWritingDocument(miscAnalysisId, title, html, file.getBytes(), source);
        return ResponseEntity.ok(created);
    }

    /**
     * Spring prefers literal path segments over the /{id} pattern, so /research and
     * /proposal-writing reach their list handlers rather than getDocument.
     */
    @GetMapping(path = "/research")
    public ResponseEntity<List<DocumentEditor>> listResearchDocuments(
            @RequestParam Integer miscAnalysisId,
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer pageSize
    ) {
        List<DocumentEditor> documents = miscAnalysisDocumentEditorService.listResearchDocuments(miscAnalysisId, page, pageSize);
        return ResponseEntity.ok(documents);
    }

    @GetMapping(path = "/proposal-writing")
    public ResponseEntity<List<DocumentEditor>> listProposalWritingDocuments(
            @RequestParam Integer miscAnalysisId,
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer pageSize
    ) {
        List<DocumentEditor> documents = miscAnalysisDocumentEditorService.listProposalWritingDocuments(miscAnalysisId, page, pageSize);
        return ResponseEntity.ok(documents);
    }

    /**
     * The document is looked up within the given misc analysis, so both the path id and the query
     * parameter are required.
     */
    @GetMapping(path = "/{id}")
    public ResponseEntity<DocumentEditor> getDocument(
            @PathVariable("id") int docId,
            @RequestParam Integer miscAnalysisId
    ) throws SQLException {
        DocumentEditor dto = miscAnalysisDocumentEditorService.getDocument(miscAnalysisId, docId);
        return ResponseEntity.ok(dto);
    }

    /**
     * Content updates go through the create-revision route, and a DocumentLockedException from the
     * service propagates unchanged from here.
     */
    @PostMapping(path = "/create-revision")
    public ResponseEntity<DocumentEditor> updateDocumentContent(
            @RequestBody UpdateMiscAnalysisDocumentContentRequest request
    ) throws SQLException, DocumentLockedException, IOException, Docx4JException {
        DocumentEditor updated = miscAnalysisDocumentEditorService.updateDocumentContent(request);
        return ResponseEntity.ok(updated);
    }

    /**
     * Deletion takes only the document id, with no misc analysis id, and the success body reports
     * the document as archived.
     */
    @DeleteMapping(path = "/{id}")
    public ResponseEntity<String> deleteDocument(@PathVariable("id") int id) throws SQLException, LockedException {
        miscAnalysisDocumentEditorService.deleteNextgenDocument(id);
        return ResponseEntity.ok("Document archived");
    }

    /**
     * Title and HTML arrive as request parameters, and the service is given the raw servlet
     * response alongside them.
     */
    @PostMapping(path = "/export")
    public ResponseEntity<String> exportToDocx(@RequestParam String title, @RequestParam String html, HttpServletResponse response) {
        miscAnalysisDocumentEditorService.exportHtmlToDocx(title, html, response);
        return ResponseEntity.ok("Export Successful");
    }

    /**
     * Returns the version list the service gives for this document within the misc analysis.
     */
    @GetMapping(path = "/{id}/versions")
    public ResponseEntity<List<DocumentEditor>> getDocumentVersions(
            @PathVariable("id") int docId,
            @RequestParam Integer miscAnalysisId
    ) {
        List<DocumentEditor> versions = miscAnalysisDocumentEditorService.getDocumentVersions(miscAnalysisId, docId);
        return ResponseEntity.ok(versions);
    }

    /**
     * A single version is addressed by the document id and version id in the path, plus the misc
     * analysis id as a query parameter.
     */
    @GetMapping(path = "/{id}/version/{versionId}")
    public ResponseEntity<DocumentEditor> getDocumentVersion(
            @PathVariable("id") int docId,
            @PathVariable("versionId") int versionId,
            @RequestParam Integer miscAnalysisId
    ) throws SQLException {
        DocumentEditor dto = miscAnalysisDocumentEditorService.getDocumentVersion(miscAnalysisId, docId, versionId);
        return ResponseEntity.ok(dto);
    }

    /**
     * Locking and unlocking share one service method and differ only in the boolean flag. Both are
     * GET routes and reply with an empty 200 body.
     */
    @GetMapping(path = "/document/lock")
    public ResponseEntity<String> lockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        miscAnalysisDocumentEditorService.lockDocument(docId, true);
        return ResponseEntity.ok().build();
    }

    /**
     * Passes false to the same method the lock route calls; a LockedException from the service
     * propagates.
     */
    @GetMapping(path = "/document/unlock")
    public ResponseEntity<String> unlockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        miscAnalysisDocumentEditorService.lockDocument(docId, false);
        return ResponseEntity.ok().build();
    }
}
