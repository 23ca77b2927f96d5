/*
 * Exposes HTTP endpoints under /proposal-stages for reading, editing, locking and unlocking a
 * workspace's proposal stages. Each handler takes the workspace id, and for writes also the
 * username, from ContextManagerService rather than from the request. It then hands the work to
 * ProposalStagesService and wraps the result in a 200 response. Lock and unlock share one helper
 * that differs only in a boolean flag.
 */
package com.calvitra.nextgen.proposalstages.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.LockingException;
import com.calvitra.nextgen.exception.ProposalStagesException;
import com.calvitra.nextgen.proposalstages.dto.ProposalStage;
import com.calvitra.nextgen.proposalstages.dto.ProposalStagesResponse;
import com.calvitra.nextgen.proposalstages.service.ProposalStagesService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/proposal-stages")
@RequiredArgsConstructor
public class ProposalStagesController {

    private final ProposalStagesService proposalStagesService;
    private final ContextManagerService contextManagerService;

    @GetMapping
    public ResponseEntity<ProposalStagesResponse> getProposalStages() {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(proposalStagesService.getProposalStages(workspaceId));
    }

    @PatchMapping("/edit")
    public ResponseEntity<ProposalStagesResponse> updateProposalStages(
            @RequestBody List<ProposalStage> proposalStages)
            throws ProposalStagesException {
        // Both values are read from the context on each request. The submitted list reaches the
        // service unchanged in one call, and the service's returned response becomes the body.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(
                proposalStagesService.updateProposalStages(workspaceId, username, proposalStages));
    }

    /**
     * id is optional, so a request without it reaches the service with a null id; how null is
     * treated is up to ProposalStagesService.updateLock.
     */
    @PostMapping("/lock")
    public ResponseEntity<Void> lockProposalStages(@RequestParam(required = false) Integer id)
            throws LockingException, ProposalStagesException {
        return lockUnlock(id, true);
    }

    @PostMapping("/unlock")
    public ResponseEntity<Void> unlockProposalStages(@RequestParam(required = false) Integer id)
            throws LockingException, ProposalStagesException {
        return lockUnlock(id, false);
    }

    /**
     * The lock flag is true for /lock and false for /unlock. Success returns an empty 200 body,
     * while LockingException and ProposalStagesException propagate out of the handler.
     */
    private ResponseEntity<Void> lockUnlock(Integer id, boolean lock)
            throws LockingException, ProposalStagesException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        proposalStagesService.updateLock(workspaceId, username, id, lock);
        return ResponseEntity.ok().build();
    }
}
