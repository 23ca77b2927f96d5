/*
 * Recomputes the SAM.gov scores of a workspace's stored notices by handing the repository a
 * scoring function. The function converts each notice with Jackson into the details DTO and scores
 * it with SamGovOpportunityBusinessAlignmentService.calculate against the given profile.
 */
package com.calvitra.nextgen.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.repository.OpportunitySearchBusinessAlignmentRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Scores every stored SAM.gov notice against a workspace's SAM.gov profile. */
@Service
@RequiredArgsConstructor
public class SamGovOpportunitySearchBusinessAlignmentService {
    private final OpportunitySearchBusinessAlignmentRepository repository;
    private final ObjectMapper objectMapper;

    public void recalculateBusinessAlignmentScores(SamGovOrganisation profile, int workspaceId) {
        // The function may return null when calculate has nothing to score; replaceSamGovScores
        // decides which notices are visited and how the scores are written.
        repository.replaceSamGovScores(workspaceId, notice -> SamGovOpportunityBusinessAlignmentService.calculate(
                objectMapper.convertValue(notice, OpportunityDetailsSamGovDTO.class), profile));
    }
}
