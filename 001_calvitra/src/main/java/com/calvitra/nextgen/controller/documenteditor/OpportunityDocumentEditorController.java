/*
 * Provides the opportunity-scoped document editor API. It covers JSON creation, virus-scanned DOCX
 * upload converted to HTML, listing, single-document and version reads, revision creation,
 * archiving, DOCX export and lock toggling, all delegated to one opportunity document editor
 * service. Uploads follow a fixed order of scan, convert, then create, passing both the HTML and
 * the original bytes.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.nextgen.domain.CreateOpportunityDocumentRequest;
import com.calvitra.nextgen.domain.UpdateOpportunityDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.service.documenteditor.OpportunityDocumentEditorService;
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
@RequestMapping("/nextgen/document-editors/opportunity")
@RequiredArgsConstructor
public class OpportunityDocumentEditorController {

    private final OpportunityDocumentEditorService opportunityDocumentEditorService;
    private final VirusScanService virusScanService;

    @PostMapping
    public ResponseEntity<DocumentEditor> createDocument(
            @RequestBody CreateOpportunityDocumentRequest request
    ) throws IOException, SQLException, Docx4JException {
        DocumentEditor created = opportunityDocumentEditorService.createDocument(request);
        return ResponseEntity.ok(created);
    }

    /**
     * opportunityId is optional on upload, unlike every other route here that takes it as a
     * parameter, so the service can receive null for it. Title and source may also be null.
     */
    @PostMapping(path = "/upload")
    public ResponseEntity<DocumentEditor> uploadDocument(
            @RequestParam(required = false) Integer opportunityId,
            @RequestPart("file") MultipartFile file,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source
    ) throws IOException, SQLException, Docx4JException {
        // The scan runs before conversion, so a throwing scan stops the request before any parsing
        // or storage.
        virusScanService.scan(file);
        String html = opportunityDocumentEditorService.convertDocxToHtml(file);
        DocumentEditor created = opportunityDocumentEditorService.createUploadedDocument(opportunityId, title, html, file.getBytes(), source);
        return ResponseEntity.ok(created);
    }

    /**
     * opportunityId is a primitive int and required, so a missing or non-numeric value is rejected
     * during binding. page and pageSize may still be null.
     */
    @GetMapping
    public ResponseEntity<List<DocumentEditor>> listDocuments(
            @RequestParam int opportunityId,
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer pageSize
    ) {
        List<DocumentEditor> documents = opportunityDocumentEditorService.listDocuments(opportunityId, page, pageSize);
        return ResponseEntity.ok(documents);
    }

    /**
     * The document id comes from the path and the owning opportunity from the query; both go to
     * the service, which does the lookup.
     */
    @GetMapping(path = "/{id}")
    public ResponseEntity<DocumentEditor> getDocument(@PathVariable("id") int docId, @RequestParam Integer opportunityId) throws SQLException {
        DocumentEditor dto = opportunityDocumentEditorService.getDocument(opportunityId, docId);
        return ResponseEntity.ok(dto);
    }

    /**
     * A revision is created from the JSON body, and a DocumentLockedException from the service
     * propagates to the error handling.
     */
    @PostMapping(path = "/create-revision")
    public ResponseEntity<DocumentEditor> updateDocumentContent(
            @RequestBody UpdateOpportunityDocumentContentRequest request
    ) throws SQLException, DocumentLockedException, IOException, Docx4JException {
        DocumentEditor updated = opportunityDocumentEditorService.updateDocumentContent(request);
        return ResponseEntity.ok(updated);
    }

    /**
     * Only the document id is needed to archive, and the reply text states that the document was
     * archived.
     */
    @DeleteMapping(path = "/{id}")
    public ResponseEntity<String> deleteDocument(@PathVariable("id") int id) throws SQLException, LockedException {
        opportunityDocumentEditorService.deleteNextgenDocument(id);
        return ResponseEntity.ok("Document archived");
    }

    /**
     * The service receives the servlet response directly, along with the title and HTML taken from
     * request parameters.
     */
    @PostMapping(path = "/export")
    public ResponseEntity<String> exportToDocx(@RequestParam String title, @RequestParam String html, HttpServletResponse response) {
        opportunityDocumentEditorService.exportHtmlToDocx(title, html, response);
        return ResponseEntity.ok("Export Successful");
    }

    /**
     * Versions are listed per document within the given opportunity; opportunityId is a required
     * int.
     */
    @GetMapping(path = "/{id}/versions")
    public ResponseEntity<List<DocumentEditor>> getDocumentVersions(@PathVariable("id") int docId, @RequestParam int opportunityId) {
        List<DocumentEditor> versions = opportunityDocumentEditorService.getDocumentVersions(opportunityId, docId);
        return ResponseEntity.ok(versions);
    }

    /**
     * Both ids in the path select one version, and the opportunity id is a required int query
     * parameter.
     */
    @GetMapping(path = "/{id}/version/{versionId}")
    public ResponseEntity<DocumentEditor> getDocumentVersion(@PathVariable("id") int docId, @PathVariable("versionId") int versionId, @RequestParam int opportunityId) throws SQLException {
        DocumentEditor dto = opportunityDocumentEditorService.getDocumentVersion(opportunityId, docId, versionId);
        return ResponseEntity.ok(dto);
    }

    /**
     * Lock and unlock call the same service method with true or false and reply with an empty 200
     * body.
     */
    @GetMapping(path = "/document/lock")
    public ResponseEntity<String> lockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        opportunityDocumentEditorService.lockDocument(docId, true);
        return ResponseEntity.ok().build();
    }

    /**
     * A LockedException thrown by the service passes through unchanged.
     */
    @GetMapping(path = "/document/unlock")
    public ResponseEntity<String> unlockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        opportunityDocumentEditorService.lockDocument(docId, false);
        return ResponseEntity.ok().build();
    }
}
