/*
 * Serves the /nextgen document endpoints: paged workspace document search, document types,
 * documents attached to one entity, patching, deletion, and file download or inline streaming.
 * Handlers are thin: where a call is workspace-scoped they read the workspace ID from
 * ContextManagerService, and they hand everything else to NextGenDocumentService or
 * DocumentTypeService. For download and streaming, the service writes the file into the servlet
 * response itself, and the handler only returns an empty 200 entity afterwards.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.DocumentException;
import com.calvitra.nextgen.service.DocumentTypeService;
import com.calvitra.nextgen.service.NextGenDocumentService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
public class NextgenDocumentController {

    private final ContextManagerService contextManagerService;
    private final DocumentTypeService documentTypeService;
    private final NextGenDocumentService nextGenDocumentService;

    /**
     * Every paging and sort parameter has a default, so a bare request asks for page 0 with 50
     * documents per page, sorted by name ascending.
     */
    @GetMapping(path = "/workspace/documents")
    public ResponseEntity<List<NextgenDocument>> fetchWorkspaceDocuments(@RequestParam(value = "search", defaultValue = "") String search,
                                                                         @RequestParam(value = "pageNumber", defaultValue = "0") int pageNumber,
                                                                         @RequestParam(value = "pageSize", defaultValue = "50") int pageSize,
                                                                         @RequestParam(value = "sortColumn", defaultValue = "name") String sortColumn,
                                                                         @RequestParam(value = "sortOrder", defaultValue = "ASC") String sortOrder,
                                                                         @RequestParam(value = "entityType", required = false) EntityTypeEnum entityType,
                                                                         @RequestParam(value = "entityId", required = false) Integer entityId){

        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // entityType and entityId are optional and arrive as null when absent. Spring binds
        // entityType by converting the parameter text to an EntityTypeEnum constant, and text that
        // matches no constant fails binding before the service is called.
        return ResponseEntity.ok().body(nextGenDocumentService.fetchWorkspaceDocuments(workspaceId, search, pageNumber, pageSize, sortColumn, sortOrder, entityType, entityId));
    }

    /**
     * The document type list does not depend on the workspace, so no context is read.
     */
    @GetMapping(path = "/document/types")
    public ResponseEntity<List<String>> fetchDocumentTypes(){

        return ResponseEntity.ok().body(documentTypeService.getDocumentTypes());
    }

    /**
     * entityType and entityId are required here. originFilter is optional and arrives as null when
     * absent, and the filtering itself happens in fetchNextgenDocuments.
     */
    @GetMapping(path = "/document")
    public ResponseEntity<List<NextgenDocument>> fetchNextgenDocuments(@RequestParam("entityType") EntityTypeEnum entityType,
                                                                       @RequestParam("entityId") Integer entityId,
                                                                       @RequestParam(value = "originFilter", required = false) EntityTypeEnum originFilter) {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

        return ResponseEntity.ok().body(nextGenDocumentService.fetchNextgenDocuments(workspaceId, entityType, entityId, originFilter));
    }

    /**
     * The whole NextgenDocument from the body goes to the service without a workspace ID. The
     * reply is 200 with no body once the patch returns without an SQLException.
     */
    @PatchMapping(path = "/document")
    public ResponseEntity<Void> patchNextgenDocument(@RequestBody NextgenDocument nextgenDocument) throws SQLException {

        nextGenDocumentService.patchNextgenDocument(nextgenDocument);

        return ResponseEntity.ok().build();
    }

    /**
     * Deletes by ID and replies 200 with no body, with no workspace ID read.
     */
    @DeleteMapping(path = "/document/{id}")
    public ResponseEntity<Void> deleteNextgenDocument(@PathVariable("id") Integer id) {
        nextGenDocumentService.deleteNextgenDocument(id);

        return ResponseEntity.ok().build();
    }

    /**
     * The service writes the file into the response for download, and the empty entity returned
     * afterwards adds no body. A DocumentException propagates instead of producing this 200.
     */
    @GetMapping(path = "/document/{id}/download")
    public ResponseEntity<Void> downloadDocument(@PathVariable("id") Integer id, HttpServletRequest request, HttpServletResponse response) throws DocumentException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

        nextGenDocumentService.downloadNextgenDocument(workspaceId, id, request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * Same flow as downloadDocument but through streamNextgenDocument. The declared text/plain
     * produces value decides which Accept headers this mapping matches.
     */
    @GetMapping(path = "/document/{id}/stream", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<Void> streamDocumentById(@PathVariable("id") Integer id,
                                                   HttpServletRequest request, HttpServletResponse response) throws DocumentException {


        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

        nextGenDocumentService.streamNextgenDocument(workspaceId, id, request, response);
        return ResponseEntity.ok().build();
    }

}
