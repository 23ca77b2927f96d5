/*
 * Provides the /nextgen endpoints for the proposal kanban board: the columns with their proposals,
 * moving a proposal, a per-stage summary and a sortable list view. Every handler delegates
 * directly to ProposalKanbanService. Unlike the contract and document controllers, no workspace or
 * user context is read here.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.dto.KanbanColumn;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.dto.ProposalStageSummaryDTO;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.service.ProposalKanbanService;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
public class NextgenKanbanController {

    private final ProposalKanbanService proposalKanbanService;

    @GetMapping("/kanban")
    public ResponseEntity<List<KanbanColumn>> getKanbanColumnsWithProposals() {
        return ResponseEntity.ok(proposalKanbanService.getKanbanColumnsWithProposals());
    }

    /**
     * The body is read as a plain map, so a missing columnId or position key yields null, which is
     * passed to the service unchanged. Example: a body of columnId 3 and position 0 for proposal 7
     * calls updateProposalPosition(7, 3, 0). The reply is the full column list the service
     * returns, not just the moved proposal.
     */
    @PutMapping("/kanban/{proposalId}/position")
    public ResponseEntity<List<KanbanColumn>> updateProposalPosition(@PathVariable("proposalId") Integer proposalId,
                                                        @RequestBody Map<String, Integer> request)
            throws ProposalNotFoundException, SQLException {
        Integer columnId = request.get("columnId");
        Integer position = request.get("position");

        List<KanbanColumn> updatedProposal = proposalKanbanService.updateProposalPosition(proposalId, columnId, position);

        return ResponseEntity.ok(updatedProposal);
    }

    /**
     * Returns the service's per-stage summary as is, with no parameters.
     */
    @GetMapping("/kanban/summary")
    public ResponseEntity<ProposalStageSummaryDTO> getProposalsStageSummary() {
        return ResponseEntity.ok(proposalKanbanService.summarizeProposals());
    }

    /**
     * Without parameters the list is sorted by startedDate descending. The column and order
     * strings are passed to the service exactly as given.
     */
    @GetMapping("/proposals/list")
    public ResponseEntity<List<ProposalListItem>> getProposalsListView(
            @RequestParam(defaultValue = "startedDate") String sortColumn,
            @RequestParam(defaultValue = "DESC") String sortOrder) {

        return ResponseEntity.ok(proposalKanbanService.getProposalsForListView(sortColumn, sortOrder));
    }
}
