/*
 * Gives REST access to misc analyses: live and archived lists with optional sort and search, a
 * summary, create, read, update and delete of one analysis, archiving, and document links. Each
 * handler only forwards to MiscAnalysisService and picks the status: 201 for create, 204 for
 * archive and unarchive, and 200 elsewhere. Only IllegalArgumentException is mapped in this class,
 * to 400.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.miscanalysis.domain.CreateMiscAnalysisRequest;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisResponse;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisSummaryDTO;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisService;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Misc analyses of the current workspace (the service takes the workspace and user from the
 * context). The literal /list, /archived and /summary routes win over /{id}.
 */
@RestController
@RequestMapping("/api/nextgen/misc-analysis")
@RequiredArgsConstructor
public class MiscAnalysisController {

    private final MiscAnalysisService miscAnalysisService;

    @GetMapping("/list")
    public ResponseEntity<List<MiscAnalysisResponse>> list(@RequestParam(required = false) String sortColumn,
            @RequestParam(required = false) String sortOrder, @RequestParam(required = false) String searchQuery) {
        // The three parameters are optional and reach the service as null when absent; this class
        // does not check their values.
        return ResponseEntity.ok(miscAnalysisService.list(sortColumn, sortOrder, searchQuery));
    }

    @GetMapping("/archived")
    public ResponseEntity<List<MiscAnalysisResponse>> listArchived(@RequestParam(required = false) String sortColumn,
            @RequestParam(required = false) String sortOrder, @RequestParam(required = false) String searchQuery) {
        // Same parameters as list, over archived analyses only.
        return ResponseEntity.ok(miscAnalysisService.listArchived(sortColumn, sortOrder, searchQuery));
    }

    @GetMapping("/summary")
    public ResponseEntity<MiscAnalysisSummaryDTO> summary() {
        return ResponseEntity.ok(miscAnalysisService.summarize());
    }

    @GetMapping("/{id}")
    public ResponseEntity<MiscAnalysisResponse> get(@PathVariable("id") int id) {
        // id is bound as an int, so a non-numeric path segment fails conversion before the service
        // is called.
        return ResponseEntity.ok(miscAnalysisService.getById(id));
    }

    @PostMapping
    public ResponseEntity<MiscAnalysisResponse> create(@RequestBody CreateMiscAnalysisRequest request) {
        // Create answers 201 with the stored analysis in the body.
        return ResponseEntity.status(HttpStatus.CREATED).body(miscAnalysisService.create(request));
    }

    @PutMapping("/{id}")
    public ResponseEntity<MiscAnalysisResponse> update(@PathVariable("id") int id, @RequestBody CreateMiscAnalysisRequest request) {
        // Update takes the same request type as create, and the path id names the analysis to
        // change.
        return ResponseEntity.ok(miscAnalysisService.update(id, request));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable("id") int id) {
        miscAnalysisService.delete(id);
        // Answers 200 with no body, unlike archive, which answers 204.
        return ResponseEntity.ok().build();
    }

    @PostMapping("/{id}/archive")
    public ResponseEntity<Void> archive(@PathVariable("id") int id) throws SQLException {
        // Archive and unarchive declare SQLException, which no handler in this class maps.
        miscAnalysisService.archive(id);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/unarchive")
    public ResponseEntity<Void> unarchive(@PathVariable("id") int id) throws SQLException {
        miscAnalysisService.unarchive(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{id}/documents")
    public ResponseEntity<List<Integer>> documentIds(@PathVariable("id") int id) {
        // The ids of the documents linked to the analysis.
        return ResponseEntity.ok(miscAnalysisService.getDocumentIds(id));
    }

    @PostMapping("/{id}/documents/{documentId}")
    public ResponseEntity<Void> linkDocument(@PathVariable("id") int id, @PathVariable("documentId") int documentId) {
        // Linking and unlinking answer 200 with no body; both ids come from the path.
        miscAnalysisService.linkDocument(id, documentId);
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/{id}/documents/{documentId}")
    public ResponseEntity<Void> unlinkDocument(@PathVariable("id") int id, @PathVariable("documentId") int documentId) {
        miscAnalysisService.unlinkDocument(id, documentId);
        return ResponseEntity.ok().build();
    }

    /** A name the service refuses (blank or with invalid characters). */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<String> handleInvalidName(IllegalArgumentException e) {
        // The refusal message goes back as the response body.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }
}
