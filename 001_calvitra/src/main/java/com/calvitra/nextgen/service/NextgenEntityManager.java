/*
 * Checks that an opportunity, proposal or miscellaneous analysis exists inside a workspace. It
 * looks the entity up in the matching repository, and a missing result raises an exception;
 * returning normally means the check passed. The single-argument overloads take the workspace id
 * from the context held by ContextManagerService and delegate to the workspace-scoped overloads,
 * so callers that pass no workspace id depend on getContext() supplying one for the current
 * request.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalRepository;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class NextgenEntityManager {

    private final OpportunityRepository opportunityRepository;
    private final ProposalRepository proposalRepository;
    private final MiscAnalysisRepository miscAnalysisRepository;
    private final ContextManagerService contextManagerService;

    /**
     * Validates the user's access to the requested opportunity.
     * Uses the workspace context from the user's current session.
     */
    public void validateNextgenEntityAccess(int opportunityId) throws SQLException {
        validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), opportunityId, EntityTypeEnum.OPPORTUNITY);
    }

    /**
     * Validates access to a NextGen entity within the given workspace.
     * Throws if the entity is not found in that workspace.
     */
    public void validateNextgenEntityAccess(Integer workspaceId, int entityId, EntityTypeEnum entityType) throws SQLException {
        // Each case looks the entity up scoped by workspaceId. For OPPORTUNITY an empty Optional
        // becomes an SQLException, and for MISC_ANALYSIS it becomes a
        // MiscAnalysisNotFoundException. PROPOSAL inspects no result, so the outcome depends on
        // what getFullProposal itself does. Any other value reaches the default and throws
        // IllegalArgumentException, and a null entityType throws NullPointerException at the
        // switch.
        switch (entityType) {
            case OPPORTUNITY:
                opportunityRepository.getOpportunity(workspaceId, entityId)
                        .orElseThrow(() -> new SQLException("Tracked opportunity not found"));
                break;
            case PROPOSAL:
                proposalRepository.getFullProposal(workspaceId, entityId);
                break;
            case MISC_ANALYSIS:
                miscAnalysisRepository.findById(workspaceId, entityId)
                        .orElseThrow(() -> new MiscAnalysisNotFoundException(workspaceId, entityId));
                break;
            default:
                throw new IllegalArgumentException("Invalid entity type: " + entityType);
        }

    }

    public void validateProposalAccess(int proposalId) {
        validateProposalAccess(contextManagerService.getContext().getWorkspaceId(), proposalId);
    }

    /**
     * Performs the same lookup as the PROPOSAL case above but without SQLException in its
     * signature. The returned proposal is discarded, because only the lookup's side effects matter
     * here.
     */
    public void validateProposalAccess(Integer workspaceId, int proposalId) {
        proposalRepository.getFullProposal(workspaceId, proposalId);
    }
}
