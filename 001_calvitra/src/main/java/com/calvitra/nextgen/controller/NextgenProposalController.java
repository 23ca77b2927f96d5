/*
 * Serves the REST endpoints for proposals under /nextgen/proposal: starting one for an
 * opportunity, reading, deleting, checking whether it can be deleted, archiving, unarchiving and
 * listing archived proposals. Most handlers pass straight through to ProposalService and return
 * its result with 200. getProposal also builds its body with ProposalResponseFactory and then adds
 * kanban stage data from KanbanRepository. Archive and unarchive can also act on the linked
 * opportunity through OpportunityService, using the workspace and username from
 * ContextManagerService. Declared exceptions such as ProposalAlreadyExistsException propagate to
 * NextgenControllerAdvisor, whose base package covers this controller, and are turned into
 * statuses there.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.domain.ArchiveProposalRequest;
import com.calvitra.nextgen.domain.BaseProposalResponse;
import com.calvitra.nextgen.domain.ProposalDeleteCheckResponse;
import com.calvitra.nextgen.domain.UnarchiveProposalRequest;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.exception.OpportunityAlreadyArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.ProposalAlreadyArchivedException;
import com.calvitra.nextgen.exception.ProposalAlreadyExistsException;
import com.calvitra.nextgen.exception.ProposalNotArchivedException;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.factory.ProposalResponseFactory;
import com.calvitra.nextgen.repository.KanbanRepository;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.nextgen.service.ProposalService;

import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok generates one constructor taking all five final fields in declaration order, and Spring
 * injects the dependencies through it.
 */
@RestController
@RequestMapping("/nextgen/proposal")
@AllArgsConstructor
public class NextgenProposalController {

    private final ProposalService proposalService;
    private final ProposalResponseFactory proposalResponseFactory;
    private final KanbanRepository kanbanRepository;
    private final ContextManagerService contextManagerService;
    private final OpportunityService opportunityService;

    /**
     * Returns the Integer produced by startProposal as the 200 body; through the advisor, an
     * existing proposal becomes 409 and a missing opportunity becomes 404.
     */
    @PostMapping("/{opportunityId}")
    public ResponseEntity<Integer> startProposal(@PathVariable Integer opportunityId)
            throws SQLException, ProposalAlreadyExistsException, OpportunityNotFoundException {

        return ResponseEntity.ok(proposalService.startProposal(opportunityId));
    }

    @GetMapping("/{proposalId}")
    public ResponseEntity<BaseProposalResponse> getProposal(@PathVariable("proposalId") Integer proposalId) throws SQLException {
        ProposalFullDTO proposalFullDTO = proposalService.getProposal(proposalId);
        // The factory's result is declared as BaseProposalResponse, so the stage setters below
        // work on whatever concrete response it builds.
        BaseProposalResponse response = proposalResponseFactory.createResponse(proposalFullDTO);
        
        // Stage data is looked up separately by proposal id and overlaid after the factory has
        // built the response.
        KanbanColumns stageInfo = kanbanRepository.getStageInfoForProposal(proposalId);
        // With no kanban row, the stage name and colour keep whatever values the factory left; the
        // endpoint still answers 200.
        if (stageInfo != null) {
            response.setStageName(stageInfo.getName());
            response.setStageColor(stageInfo.getColor());
        }
        
        return ResponseEntity.ok(response);
    }

    @DeleteMapping("/{proposalId}")
    public ResponseEntity<Boolean> deleteProposal(@PathVariable("proposalId") Integer proposalId) throws SQLException {
        return ResponseEntity.ok(proposalService.deleteProposal(proposalId));
    }

    @GetMapping("/{id}/delete-check")
    public ResponseEntity<ProposalDeleteCheckResponse> checkDelete(@PathVariable int id) {
        ProposalDeleteCheckResponse result = proposalService.checkProposalDelete(id);
        return ResponseEntity.ok(result);
    }

    @PostMapping("/{id}/archive")
    public ResponseEntity<Void> archiveProposal(@PathVariable int id, @RequestBody(required = false) ArchiveProposalRequest request) throws ProposalAlreadyArchivedException, ProposalNotFoundException, SQLException, OpportunityAlreadyArchivedException, OpportunityNotFoundException {
        // The body is optional, so a request with no body archives only the proposal.
        boolean shouldArchiveOpportunity = request != null && request.isIncludeOpportunity();
        // The proposal is archived first because its returned DTO supplies the opportunity id; if
        // this throws, the opportunity is never touched.
        ProposalDTO proposalDTO = proposalService.archiveProposal(id);
        if (shouldArchiveOpportunity) {
            Context ctx = contextManagerService.getContext();
            // If archiving the opportunity throws, this method does not undo the proposal archive
            // that has already run.
            opportunityService.archive(ctx.getWorkspaceId(), proposalDTO.getOpportunityId(), ctx.getUsername(), false);
        }

        // Success answers 204 with no body, whether or not the opportunity was included.
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/unarchive")
    public ResponseEntity<Void> unarchiveProposal(@PathVariable int id, @RequestBody(required = false) UnarchiveProposalRequest request) throws ProposalNotArchivedException, ProposalNotFoundException, SQLException, OpportunityNotArchivedException, OpportunityNotFoundException {
        // This mirrors archiveProposal: with no body or includeOpportunity false, only the
        // proposal is unarchived.
        boolean shouldUnarchiveOpportunity = request != null && request.isIncludeOpportunity();
        ProposalDTO proposalDTO = proposalService.unarchiveProposal(id);
        if (shouldUnarchiveOpportunity) {
            Context ctx = contextManagerService.getContext();
            opportunityService.unarchive(ctx.getWorkspaceId(), proposalDTO.getOpportunityId(), ctx.getUsername());
        }
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/archived")
    public ResponseEntity<List<ProposalListItem>> getArchivedProposals() {
        return ResponseEntity.ok(proposalService.getArchivedProposals());
    }
}
