/*
 * Exposes read-only scoring data for documents attached to opportunities, misc analyses and
 * proposals. Each entity kind has its own URL prefix, but every handler forwards to the same
 * scoring service and tags the call with the matching DocumentEntityType, so one implementation
 * serves all three. Summary and issue lookups target one version of one document, while
 * readability scores take only the entity id. No state is kept here; each handler wraps the
 * service result in a 200 response.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.dto.scoring.DocIssuesResponseDto;
import com.calvitra.nextgen.dto.scoring.DocSummaryResponseDto;
import com.calvitra.nextgen.dto.scoring.DocumentReadabilityViewResponseDto;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.service.documenteditor.DocumentEditorScoringService;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/nextgen/document-editors")
@RequiredArgsConstructor
public class DocumentEditorScoringController {

    private final DocumentEditorScoringService documentEditorScoringService;

    /**
     * The path puts the document id before the literal summary segment and the version id after
     * it. All three ids are bound as int, so a non-numeric segment fails binding and the service
     * is never called.
     */
    @GetMapping("/opportunity/{opportunityId}/{docId}/summary/{versionId}")
    public ResponseEntity<DocSummaryResponseDto> getOpportunitySummary(
            @PathVariable int opportunityId,
            @PathVariable int docId,
            @PathVariable int versionId
    ) throws SQLException, JsonProcessingException, DocumentNotFoundException {
        // The first argument is the owning entity's id, and the enum tells the service which kind
        // of entity that id belongs to.
        return ResponseEntity.ok(documentEditorScoringService.getSummary(opportunityId, DocumentEntityType.OPPORTUNITY, docId, versionId));
    }

    @GetMapping("/misc-analysis/{miscAnalysisId}/{docId}/summary/{versionId}")
    public ResponseEntity<DocSummaryResponseDto> getMiscAnalysisSummary(
            @PathVariable int miscAnalysisId,
            @PathVariable int docId,
            @PathVariable int versionId
    ) throws SQLException, JsonProcessingException, DocumentNotFoundException {
        return ResponseEntity.ok(documentEditorScoringService.getSummary(miscAnalysisId, DocumentEntityType.MISC_ANALYSIS, docId, versionId));
    }

    @GetMapping("/proposal/{proposalId}/{docId}/summary/{versionId}")
    public ResponseEntity<DocSummaryResponseDto> getProposalSummary(
            @PathVariable int proposalId,
            @PathVariable int docId,
            @PathVariable int versionId
    ) throws SQLException, JsonProcessingException, DocumentNotFoundException {
        return ResponseEntity.ok(documentEditorScoringService.getSummary(proposalId, DocumentEntityType.PROPOSAL, docId, versionId));
    }

    /**
     * Issues are paged. With no query parameters, a request sends offset 0, pageSize 5000 and
     * minWordCount 0 to the service, and all three are passed through unchanged for the service to
     * apply.
     */
    @GetMapping("/opportunity/{opportunityId}/{docId}/issues/{versionId}")
    public ResponseEntity<DocIssuesResponseDto> getOpportunityIssues(
            @PathVariable int opportunityId,
            @PathVariable int docId,
            @PathVariable int versionId,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "5000") int pageSize,
            @RequestParam(defaultValue = "0") int minWordCount
    ) throws JsonProcessingException, DocumentNotFoundException {
        return ResponseEntity.ok(documentEditorScoringService.getIssues(opportunityId, DocumentEntityType.OPPORTUNITY, docId, versionId, offset, pageSize, minWordCount));
    }

    /**
     * Uses the same paging defaults as the opportunity variant; only the entity type passed to the
     * service differs.
     */
    @GetMapping("/misc-analysis/{miscAnalysisId}/{docId}/issues/{versionId}")
    public ResponseEntity<DocIssuesResponseDto> getMiscAnalysisIssues(
            @PathVariable int miscAnalysisId,
            @PathVariable int docId,
            @PathVariable int versionId,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "5000") int pageSize,
            @RequestParam(defaultValue = "0") int minWordCount
    ) throws JsonProcessingException, DocumentNotFoundException {
        return ResponseEntity.ok(documentEditorScoringService.getIssues(miscAnalysisId, DocumentEntityType.MISC_ANALYSIS, docId, versionId, offset, pageSize, minWordCount));
    }

    /**
     * This is the proposal variant of the issue lookup; its argument order to getIssues matches
     * the other two handlers exactly.
     */
    @GetMapping("/proposal/{proposalId}/{docId}/issues/{versionId}")
    public ResponseEntity<DocIssuesResponseDto> getProposalIssues(
            @PathVariable int proposalId,
            @PathVariable int docId,
            @PathVariable int versionId,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "5000") int pageSize,
            @RequestParam(defaultValue = "0") int minWordCount
    ) throws JsonProcessingException, DocumentNotFoundException {
        return ResponseEntity.ok(documentEditorScoringService.getIssues(proposalId, DocumentEntityType.PROPOSAL, docId, versionId, offset, pageSize, minWordCount));
    }


    /**
     * Readability scores take only the entity id, with no document or version id, so the service
     * is asked for results keyed by the entity alone.
     */
    @GetMapping("/opportunity/{opportunityId}/readability-scores")
    public ResponseEntity<DocumentReadabilityViewResponseDto> getOpportunityReadabilityScores(
            @PathVariable int opportunityId
    ) throws SQLException {
        return ResponseEntity.ok(documentEditorScoringService.getReadabilityScores(opportunityId, DocumentEntityType.OPPORTUNITY));
    }

    /**
     * The readability handlers run opportunity, proposal, misc analysis, unlike the order of the
     * summary and issue groups; each differs only in the enum passed.
     */
    @GetMapping("/proposal/{proposalId}/readability-scores")
    public ResponseEntity<DocumentReadabilityViewResponseDto> getProposalReadabilityScores(
            @PathVariable int proposalId
    ) throws SQLException {
        return ResponseEntity.ok(documentEditorScoringService.getReadabilityScores(proposalId, DocumentEntityType.PROPOSAL));
    }

    @GetMapping("/misc-analysis/{miscAnalysisId}/readability-scores")
    public ResponseEntity<DocumentReadabilityViewResponseDto> getMiscAnalysisReadabilityScores(
            @PathVariable int miscAnalysisId
    ) throws SQLException {
        return ResponseEntity.ok(documentEditorScoringService.getReadabilityScores(miscAnalysisId, DocumentEntityType.MISC_ANALYSIS));
    }
}
