/*
 * Every public pair comes down to one path. synced builds a candidate proposal, changed compares
 * it with the given one, and syncIfChanged returns the candidate only when they differ. The OCDS
 * and eBuy variants delegate unchanged to isChanged and syncProposal. The manual variants take the
 * opportunity and its manual details separately. All copying goes through the shared Jackson
 * MAPPER.
 */
package com.calvitra.nextgen.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.util.Objects;

/**
 * Keeps a proposal in step with its opportunity: the proposal takes the opportunity's title and
 * description, and its details take every same-named field of the opportunity's details (its own
 * ids and the eBuy status are kept). The is*Changed methods tell whether that changes anything;
 * the sync* methods return the updated proposal, or null when nothing changes.
 */
public final class EntityUtils {
    /**
     * JavaTimeModule lets java.time fields convert. Ignoring unknown properties lets updateValue
     * skip opportunity-detail fields that the proposal details class has no property for.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private EntityUtils() {
    }

    private static ProposalFullDTO synced(OpportunityDTO opportunity, OpportunityDetailsDTO details, ProposalFullDTO proposal) {
        ProposalDTO current = proposal.getProposalDTO();
        // The candidate is produced by convertValue of the current proposal. Title and description
        // then always take the opportunity's values, nulls included.
        ProposalDTO nextProposal = MAPPER.convertValue(current, ProposalDTO.class);
        nextProposal.setTitle(opportunity.getTitle());
        nextProposal.setDescription(opportunity.getDescription());
        ProposalDetailsDTO currentDetails = proposal.getProposalDetailsDTO();
        // Without both detail objects, the proposal's own details are kept as they are, so the
        // details alone never count as changed.
        ProposalDetailsDTO nextDetails = currentDetails;
        if (currentDetails != null && details != null) {
            try {
                // Converts the details to their runtime class, so subclass fields are carried
                // along. updateValue then writes the same-named properties of the opportunity
                // details over that converted object.
                nextDetails = MAPPER.updateValue(MAPPER.convertValue(currentDetails, currentDetails.getClass()), details);
            } catch (JsonProcessingException e) {
                // The checked Jackson failure becomes an unchecked exception that names the
                // proposal id.
                throw new IllegalStateException("Cannot copy the opportunity details to proposal " + current.getId(), e);
            }
        }
        // The opportunity is set on the result, but changed never compares it; only the proposal
        // and its details decide.
        return ProposalFullDTO.builder().proposalDTO(nextProposal).proposalDetailsDTO(nextDetails)
                .opportunityDTO(opportunity).build();
    }

    private static boolean changed(ProposalFullDTO proposal, ProposalFullDTO synced) {
        // Objects.equals treats null on both sides as equal, so a proposal with no details and a
        // candidate with no details match.
        return !Objects.equals(proposal.getProposalDTO(), synced.getProposalDTO())
                || !Objects.equals(proposal.getProposalDetailsDTO(), synced.getProposalDetailsDTO());
    }

    private static ProposalFullDTO syncIfChanged(OpportunityDTO opportunity, OpportunityDetailsDTO details, ProposalFullDTO proposal) {
        ProposalFullDTO synced = synced(opportunity, details, proposal);
        // Null tells the caller there is nothing to save.
        return changed(proposal, synced) ? synced : null;
    }

    public static boolean isChanged(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        // Builds the full candidate only to compare it, then discards it.
        return changed(proposal, synced(opportunity.getOpportunityDTO(), opportunity.getOpportunityDetailsDTO(), proposal));
    }

    public static ProposalFullDTO syncProposal(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        return syncIfChanged(opportunity.getOpportunityDTO(), opportunity.getOpportunityDetailsDTO(), proposal);
    }

    public static boolean isOcdsProposalChanged(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        return isChanged(opportunity, proposal);
    }

    public static ProposalFullDTO syncOcdsProposal(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        return syncProposal(opportunity, proposal);
    }

    public static boolean isEbuyProposalChanged(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        return isChanged(opportunity, proposal);
    }

    public static ProposalFullDTO syncEbuyProposal(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        return syncProposal(opportunity, proposal);
    }

    public static boolean isManualProposalChanged(OpportunityDTO opportunity, ProposalFullDTO proposal,
                                                  OpportunityDetailsManualDTO details) {
        // OpportunityDetailsManualDTO is passed where synced takes OpportunityDetailsDTO, so the
        // manual details go through the same copy.
        return changed(proposal, synced(opportunity, details, proposal));
    }

    public static ProposalFullDTO syncManualProposal(OpportunityDTO opportunity, ProposalFullDTO proposal,
                                                     OpportunityDetailsManualDTO details) {
        return syncIfChanged(opportunity, details, proposal);
    }
}
