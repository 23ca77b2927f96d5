/*
 * One implementation per opportunity source, each with its own details table keyed by proposal id.
 * createProposalDetails copies the opportunity's details when a proposal starts. The other methods
 * read, stream, update and delete that copy.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.util.stream.Stream;

/** Source-specific details of a proposal, chosen by NextGenProposalRepositoryFactory. */
public interface ProposalDetailsRepository {
    /** Copies the details of the workspace's opportunity into a new details row of the proposal. */
    void createProposalDetails(int workspaceId, int opportunityId, int proposalId);

    ProposalDetailsDTO getProposalDetails(int workspaceId, int proposalId);

    /** The opportunity's proposals that have details of this kind; the caller closes the stream. */
    Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId);

    /**
     * The SAM.gov implementation casts to its own DTO type, so passing another kind of details
     * throws ClassCastException.
     */
    void updateProposalDetails(ProposalDetailsDTO detailsDto);

    void deleteProposalDetails(int proposalId);
}
