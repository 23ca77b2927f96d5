/*
 * Manages opportunities within a workspace: tracking, archiving and unarchiving, deletion with an
 * earlier count of dependent data, listing and counting tracked opportunities, and building
 * best-fit score responses. Most public methods first load the opportunity through
 * OpportunityRepository and check its state (missing, archived, tracked, proposal started) before
 * changing anything. Successful tracking, archiving and unarchiving are each followed by an
 * Intercom user event and a workspace activity entry. Best-fit responses combine a technical
 * alignment score parsed from the latest analysis JSON with a stored business alignment score and
 * an overall fit derived from both.
 */
package com.calvitra.nextgen.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.records.OpportunityBusinessAlignmentSamGovRecord;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.BestFitResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDeleteCheckResponse;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.TrackedEntitiesRequest;
import com.calvitra.nextgen.domain.TrackedEntitiesSearchCriteria;
import com.calvitra.nextgen.domain.TrackedOpportunitySummaryDTO;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.OpportunityAlreadyArchivedException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.exception.OpportunityNotArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.ProposalAlreadyArchivedException;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.exception.TechnicalAlignmentParsingException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.SamGovOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingReportRepository;
import com.calvitra.nextgen.util.OpportunitySortUtils;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.technicalalignment.dto.TaLastScore;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class OpportunityService {
    /**
     * Message of the OpportunityException thrown when tracking finds no opportunity for the
     * workspace and id.
     */
    public static final String OPPORTUNITY_NOT_FOUND_MESSAGE = "Opportunity not found";
    public static final String N_A = "N/A";

    private final OpportunityRepository opportunityRepository;
    private final TechnicalAlignmentAnalysisRepository technicalAlignmentAnalysisRepository;
    private final SamGovOpportunityBusinessAlignmentRepository opportunityBusinessAlignmentRepository;
    private final ObjectMapper objectMapper;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final OpportunityShreddingReportRepository opportunityShreddingReportRepository;
    private final AmendmentRepository amendmentRepository;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final ProposalService proposalService;

    /**
     * Spring supplies every collaborator through this constructor; the fields are final, so they
     * are never reassigned after construction.
     */
    public OpportunityService(OpportunityRepository opportunityRepository,
                      TechnicalAlignmentAnalysisRepository technicalAlignmentAnalysisRepository,
                      SamGovOpportunityBusinessAlignmentRepository opportunityBusinessAlignmentRepository,
                      ObjectMapper objectMapper, NextgenDocumentRepository nextgenDocumentRepository,
                      OpportunityShreddingReportRepository opportunityShreddingReportRepository,
                      AmendmentRepository amendmentRepository,
                      IntercomService intercomService, WorkspaceActivityService workspaceActivityService,
                      ProposalService proposalService) {
        this.opportunityRepository = opportunityRepository;
        this.technicalAlignmentAnalysisRepository = technicalAlignmentAnalysisRepository;
        this.opportunityBusinessAlignmentRepository = opportunityBusinessAlignmentRepository;
        this.objectMapper = objectMapper;
        this.nextgenDocumentRepository = nextgenDocumentRepository;
        this.opportunityShreddingReportRepository = opportunityShreddingReportRepository;
        this.amendmentRepository = amendmentRepository;
        this.intercomService = intercomService;
        this.workspaceActivityService = workspaceActivityService;
        this.proposalService = proposalService;
    }

    /**
     * Counts the documents, shred reports and amendment reports tied to an opportunity without
     * deleting anything, as a preview alongside deleteOpportunity.
     */
    public OpportunityDeleteCheckResponse checkOpportunityDelete(int workspaceId, int id, String userName) {
        OpportunityFullDTO opportunityFullDTO = opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(workspaceId, id);
        // An opportunity with a started proposal returns early with only hasProposal set, so none
        // of the counts below are queried or filled in for it.
        if (Boolean.TRUE.equals(opportunityFullDTO.getOpportunityDTO().getProposalStarted())) {
            return OpportunityDeleteCheckResponse.builder().hasProposal(true).build();
        }

        List<NextgenDocument> docs = getDocs(workspaceId, id);
        // LOCAL and SAM_GOV documents are reported together as local documents, and VT_EDITOR ones
        // as user-created; for sources LOCAL, SAM_GOV, VT_EDITOR, VT_EDITOR this gives 2 and 2,
        // and documents of any other source are counted in neither.
        long localDocs = countDocsBySource(docs, FileSourceEnum.LOCAL.name()) + countDocsBySource(docs, FileSourceEnum.SAM_GOV.name());
        long editorDocs = countDocsBySource(docs, FileSourceEnum.VT_EDITOR.name());

        int shredCount = getShredCount(workspaceId, id);
        int amendmentReportCount = getAmendmentReportCount(workspaceId, id, userName);

        // The stream counts are longs and are narrowed to int for the response builder.
        return OpportunityDeleteCheckResponse.builder()
                .localDocumentCount((int)localDocs)
                .userCreatedDocs((int)editorDocs)
                .shredCount(shredCount)
                .amendmentReportCount(amendmentReportCount)
                .build();
    }

    /**
     * Throws {@link EntityIsArchivedException} if the Opportunity exists and has been archived.
     */
    public void assertOpportunityNotArchived(int workspaceId, int opportunityId) {
        OpportunityDTO opportunity = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunity != null && opportunity.getArchivedAt() != null) {
            throw new EntityIsArchivedException(ArchivedEntityType.OPPORTUNITY, opportunityId);
        }
    }

    /**
     * Runs in one transaction so that the document, report and opportunity deletions are applied
     * together.
     */
    @Transactional
    public void deleteOpportunity(int workspaceId, int id) throws SQLException{
        // Refuses to delete when the opportunity is missing or already has a proposal, both with
        // IllegalArgumentException, before any row is touched.
        OpportunityFullDTO opportunity = opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(workspaceId, id);
        if (opportunity == null) {
            throw new IllegalArgumentException("Opportunity not found: " + id);
        }
        if (Boolean.TRUE.equals(opportunity.getOpportunityDTO().getProposalStarted())) {
            throw new IllegalArgumentException("Unable to delete Opportunities with an associated Proposal");
        }

        List<NextgenDocument> docs = nextgenDocumentRepository.findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(workspaceId, id);
        // Documents are removed one at a time by their own id, each scoped to the workspace.
        for (NextgenDocument doc : docs) {
            nextgenDocumentRepository.deleteOpportunityNextgenDocumentByIdAndWorkspaceId(doc.getId(), workspaceId);
        }

        // Shredding reports and amendment reports are removed before the opportunity row itself,
        // which is deleted last.
        opportunityShreddingReportRepository.deleteShreddingReportsByOpportunity(workspaceId, id);
        amendmentRepository.deleteAllAmendmentReportsByOpportunity(workspaceId, id);
        opportunityRepository.deleteOpportunity(workspaceId, id);
    }

    public List<OpportunityFullDTO> findAllTrackedForWorkspace(int workspaceId, TrackedEntitiesRequest request) {
        TrackedEntitiesSearchCriteria criteria = TrackedEntitiesSearchCriteria
                .builder()
                .workspaceId(workspaceId)
                .build();
        // The criteria start with the workspace id and then take their filter and sort settings
        // from the request.
        criteria.fromRequest(request);
        List<OpportunityFullDTO> opportunities = opportunityRepository.findEntitiesByTrackedForWorkspace(criteria);
        // Sorting happens in memory on the fetched list, using the sort column and order resolved
        // into the criteria.
        return OpportunitySortUtils.sortOpportunities(
                opportunities, criteria.getSortColumn(), criteria.getSortOrder());
    }

    public TrackedOpportunitySummaryDTO summarizeTrackedForWorkspace(int workspaceId) {
        return opportunityRepository.summarizeTrackedByWorkspace(workspaceId);
    }

    public Integer countAllTrackedForWorkspace(int workspaceId, TrackedEntitiesRequest request) {
        TrackedEntitiesSearchCriteria criteria = TrackedEntitiesSearchCriteria
                .builder()
                .workspaceId(workspaceId)
                .build();
        // Builds the criteria the same way as findAllTrackedForWorkspace, so the count covers the
        // same filter settings as the list.
        criteria.fromRequest(request);
        return opportunityRepository.countEntitiesByTrackedForWorkspaceByCriteria(criteria);
    }

    private long countDocsBySource(List<NextgenDocument> docs, String source) {
        // Compares with source.equals, so a document whose source is null is never counted.
        return docs.stream().filter(doc -> source.equals(doc.getSource())).count();
    }

    private List<NextgenDocument> getDocs(int workspaceId, int id) {
        return nextgenDocumentRepository.findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(workspaceId, id);
    }

    private int getShredCount(int workspaceId, int id) {
        List<ShredReport> shredReports = opportunityShreddingReportRepository.fetchOpportunityShredReports(workspaceId, id);
        return shredReports.size();
    }

    private int getAmendmentReportCount(int workspaceId, int id, String userName) {
        // The reports are fetched in full and only their number is used; this count is filtered by
        // the user name, unlike the deletion in deleteOpportunity, which removes all amendment
        // reports of the opportunity.
        List<CompareReport> compareReports = amendmentRepository.getOpportunityReports(id, null, workspaceId, userName);
        return compareReports.size();
    }

    /**
     * Marks a not yet tracked, non-archived Opportunity as tracked. Throws
     * {@link OpportunityException} if the Opportunity is not found or is already tracked.
     */
    public boolean trackEntityByWorkspaceIdAndEntityId(int workspaceId, int entityId, String userName) throws OpportunityException, SQLException {
        // The archived check comes first, so an archived opportunity fails with
        // EntityIsArchivedException rather than an OpportunityException.
        assertOpportunityNotArchived(workspaceId, entityId);
        OpportunityDTO opportunityDTO = opportunityRepository.findEntityByWorkspaceIdAndEntityId(workspaceId, entityId);
        if (opportunityDTO == null) {
            throw new OpportunityException(OPPORTUNITY_NOT_FOUND_MESSAGE);
        }
        if (Boolean.TRUE.equals(opportunityDTO.getTracked())) {
            throw new OpportunityException("Opportunity is already tracked");
        }

        boolean tracked = opportunityRepository.trackEntityByWorkspaceIdAndEntityId(workspaceId, entityId, true);
        // The Intercom event and activity entry are recorded only when the repository reports that
        // the tracked flag was actually set.
        if (tracked) {
            intercomService.sendUserEvent(userName, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());

            workspaceActivityService.logWorkspaceActivity(workspaceId, userName, null, null, null, 100);
        }
        return tracked;
    }

    /**
     * Assembles one best-fit row from already computed scores; the business score becomes the
     * string N/A for SIMPLE opportunities, the number as text when present, and null otherwise.
     */
    @NotNull
    private BestFitResponse getBestFitResponse(OpportunityFullDTO opportunityFullDTO, Integer technicalAlignment,
                                               Integer businessAlignment, Integer overAllFit) {
        BestFitResponse bestFitResponse = new BestFitResponse();

        OpportunityDetailsDTO detailsDTO = opportunityFullDTO.getOpportunityDetailsDTO();
        // Department/agency and type are only available on SAM.gov details, so for other detail
        // types those fields keep their default values.
        if (detailsDTO instanceof OpportunityDetailsSamGovDTO samGovDTO) {
            bestFitResponse.setDepartmentAgency(samGovDTO.getDepartmentAgency());
            bestFitResponse.setType(samGovDTO.getType());
        }

        bestFitResponse.setId(opportunityFullDTO.getOpportunityDTO().getId());
        bestFitResponse.setTitle(opportunityFullDTO.getOpportunityDTO().getTitle());
        bestFitResponse.setWorkspaceId(opportunityFullDTO.getOpportunityDTO().getWorkspaceId());

        //Manual Opportunity should not have a business alignment score
        //if no value for business alignment score is found, null is returned
        bestFitResponse.setBusinessAlignmentScore(EntityTypes.valueOf(opportunityFullDTO.getOpportunityDTO().getOpportunityType()) == EntityTypes.SIMPLE ? "N/A" :
                businessAlignment != null ? String.valueOf(businessAlignment) : null);

        bestFitResponse.setTechnicalAlignmentScore(technicalAlignment);
        bestFitResponse.setOverallFit(overAllFit);

        return bestFitResponse;
    }

    /**
     * Returns the incoming technicalAlignment unchanged when there is no analysis or no usable
     * last score; otherwise it replaces it with the parsed average as a whole percentage.
     */
    private Integer getTechnicalAlignmentFromAnalyses(Optional<TaAnalyses> analysis, Integer technicalAlignment) throws TechnicalAlignmentParsingException {
        // The toString check also skips a last score that holds the JSON literal null, which would
        // not map to a TaLastScore.
        if (analysis.isPresent() && analysis.get().getLastScore() != null &&
            !analysis.get().getLastScore().toString().equals("null")) {
            try {
                TaLastScore taLastScore = objectMapper.readValue(analysis.get().getLastScore().toString(), TaLastScore.class);
                Double lastScore = taLastScore.getScorePerContractsAverage();
                // The contract average is a fraction scaled to a percentage: 0.734 becomes 73.4
                // and rounds to 73; Math.toIntExact throws ArithmeticException if the rounded long
                // does not fit in an int.
                technicalAlignment =  Math.toIntExact(Math.round(lastScore * 100));
            } catch (JsonProcessingException e) {
                // JSON errors are rethrown as TechnicalAlignmentParsingException, which aborts the
                // whole best-fit list being built.
                throw new TechnicalAlignmentParsingException("Unable to parse JSON from LastScore");
            }
        }
        return technicalAlignment;
    }

    private Integer getTechnicalAlignmentScore(OpportunityDTO opportunityDTO) throws TechnicalAlignmentParsingException {
        // Only the most recent analysis for the opportunity is read, so an opportunity with no
        // analysis yields a null technical score.
        Optional<TaAnalyses> analysis = technicalAlignmentAnalysisRepository.getLatestAnalysisForOwner(TaOwnerType.OPPORTUNITY, opportunityDTO.getId(), opportunityDTO.getWorkspaceId());
        Integer technicalAlignment = null;
        objectMapper.registerModule(new JavaTimeModule());
        technicalAlignment = getTechnicalAlignmentFromAnalyses(analysis, technicalAlignment);
        return technicalAlignment;
    }

    /**
     * With both scores present this is their integer average, e.g. technical 80 and business 65
     * give 145 / 2 = 72; it returns null when neither score exists.
     */
    private Integer calculateOverallFitScore(Integer technicalAlignment, Integer businessAlignment) {
        if (businessAlignment != null && technicalAlignment != null){
            return (technicalAlignment + businessAlignment)/2;
        }
        else if (businessAlignment != null){
            return (businessAlignment)/2;
        }
        else if (technicalAlignment != null) {
            return (technicalAlignment)/2;
        }

        return null;
    }

    /**
     * SIMPLE opportunities never get a business score and skip the lookup; for the others, a
     * missing record or a record without a score also gives null.
     */
    private Integer calculateBusinessAlignmentScore(int id, EntityTypes type) {
        if (type == EntityTypes.SIMPLE) {
            return null;
        }

        OpportunityBusinessAlignmentSamGovRecord businessAlignmentRecord = opportunityBusinessAlignmentRepository.findByOpportunityId(id);
        if (businessAlignmentRecord != null && businessAlignmentRecord.getScore() != null) {
            return businessAlignmentRecord.getScore();
        }

        return null;
    }

    /**
     * Loads the workspace's opportunities in best-fit order from the repository and turns each
     * into a scored response.
     */
    public List<BestFitResponse> findEntitiesByBestFitForWorkspace(int workspaceId) throws TechnicalAlignmentParsingException {
        return createBestFitResponse(opportunityRepository.findEntitiesByBestFitForWorkspace(workspaceId));
    }

    /**
     * For each opportunity, in input order, computes technical, then business, then overall fit
     * and appends one response; each item costs one analysis lookup plus, except for SIMPLE ones,
     * one business alignment lookup.
     */
    public List<BestFitResponse> createBestFitResponse(List<OpportunityFullDTO> opportunityFullDTOs) throws TechnicalAlignmentParsingException{
        List<BestFitResponse> bestFitResponseList = new ArrayList<>();
        for (OpportunityFullDTO opportunityFullDTO : opportunityFullDTOs) {
            Integer technicalAlignment = getTechnicalAlignmentScore(opportunityFullDTO.getOpportunityDTO());

            // EntityTypes.valueOf throws IllegalArgumentException if the stored opportunity type
            // string matches no constant.
            Integer businessAlignment = calculateBusinessAlignmentScore(opportunityFullDTO.getOpportunityDTO().getId(), EntityTypes.valueOf(opportunityFullDTO.getOpportunityDTO().getOpportunityType()));

            Integer overAllFit = calculateOverallFitScore(technicalAlignment, businessAlignment);

            BestFitResponse bestFitResponse = getBestFitResponse(opportunityFullDTO, technicalAlignment, businessAlignment, overAllFit);
            bestFitResponseList.add(bestFitResponse);
        }
        return bestFitResponseList;
    }

    /**
     * Archive an Opportunity. If {@code includeProposal} is true and the
     * Opportunity has a started Proposal, archive that Proposal too. Throws
     * {@link OpportunityAlreadyArchivedException} if the Opportunity was already archived.
     */
    @Transactional(rollbackFor = SQLException.class)
    public void archive(int workspaceId, int opportunityId, String username, boolean includeProposal)
            throws OpportunityNotFoundException, OpportunityAlreadyArchivedException, SQLException,
                   ProposalNotFoundException, ProposalAlreadyArchivedException {
        // Looks up the opportunity including archived rows, so an already archived one is found
        // and reported as such instead of as not found.
        OpportunityDTO opportunity = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunity == null) {
            throw new OpportunityNotFoundException("Opportunity " + opportunityId + " not found");
        }
        if (opportunity.getArchivedAt() != null) {
            throw new OpportunityAlreadyArchivedException(opportunityId);
        }

        // The opportunity is archived before any event, log entry or proposal archiving happens,
        // so those steps only run after it succeeds.
        opportunityRepository.archiveOpportunity(workspaceId, opportunityId, username);

        intercomService.sendUserEvent(username, IntercomEvents.ARCHIVED_TRACKED_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, 127);

        // The proposal is archived only when the caller asks for it and a proposal has been
        // started; a ProposalNotFoundException from this call propagates to the caller.
        if (includeProposal && opportunity.getProposalStarted()) {
            try {
                proposalService.archiveProposal(opportunity.getProposalId());
            } catch (ProposalAlreadyArchivedException e) {
                // An already archived Proposal is not an error here.
                log.debug("Proposal {} is already archived", opportunity.getProposalId());
            }
        }
    }

    /**
     * Unarchive a previously archived Opportunity.
     */
    @Transactional(rollbackFor = SQLException.class)
    public void unarchive(int workspaceId, int opportunityId, String username)
            throws OpportunityNotFoundException, OpportunityNotArchivedException, SQLException {
        // Uses the same lookup as archive so that archived opportunities are visible; a missing
        // one fails with OpportunityNotFoundException and an active one with
        // OpportunityNotArchivedException.
        OpportunityDTO opportunity = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId);
        if (opportunity == null) {
            throw new OpportunityNotFoundException("Opportunity " + opportunityId + " not found");
        }
        if (opportunity.getArchivedAt() == null) {
            throw new OpportunityNotArchivedException(opportunityId);
        }

        // The Intercom event and activity entry below are only sent after the unarchive call
        // returns without an exception.
        opportunityRepository.unarchiveOpportunity(workspaceId, opportunityId);

        intercomService.sendUserEvent(username, IntercomEvents.UNARCHIVED_TRACKED_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, username, null, null, null, 128);
    }

    /**
     * List archived Opportunities of a workspace.
     */
    public List<OpportunityFullDTO> listArchived(int workspaceId) {
        // Returns only the archived opportunities of the workspace, as selected by the repository
        // query.
        return opportunityRepository.findArchivedByWorkspace(workspaceId);
    }
}
