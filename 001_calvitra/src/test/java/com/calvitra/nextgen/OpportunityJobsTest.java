/*
 * Exercises the opportunity services mostly through direct bean calls, using MockMvc only for the
 * SAM.gov search endpoints, all inside workspace 1 under a context set for one fixed user. Each
 * source's service is taken from NextGenOpportunityServiceFactory by an EntityTypes and
 * EntitySource pair. The pair passed on update decides which details type the row ends up with,
 * and that is how a manual opportunity gets converted. Alignment scores are written by
 * calculateAndStoreBusinessAlignment or by promoting a search hit, and are read back through
 * findEntityByWorkspaceIdAndEntityIdEnhanced. Nothing here deletes rows between tests, so the list
 * test narrows the results to its own titles with a search term.
 */
package com.calvitra.nextgen;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACES;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.ebuy.domain.EbuyRequest;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.ebuy.service.EbuyOpportunityTrackingService;
import com.calvitra.nextgen.domain.ManualOpportunityRequest;
import com.calvitra.nextgen.domain.OcdsRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsRequest;
import com.calvitra.nextgen.domain.SamGovRequest;
import com.calvitra.nextgen.domain.TrackedEntitiesRequest;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityAlreadyArchivedException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.exception.OpportunityNotArchivedException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.factory.NextGenOpportunityServiceFactory;
import com.calvitra.nextgen.repository.EbuyOrganisationRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.repository.SamGovOrganisationRepository;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.OpportunitySearchOcdsService;
import com.calvitra.nextgen.service.SamGovOpportunityBusinessAlignmentService;
import com.calvitra.nextgen.service.UkTenderOrganisationService;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class OpportunityJobsTest {
    /**
     * Every service call and repository read passes this workspace explicitly; only the isolation
     * test creates another workspace.
     */
    private static final int WS = 1;

    @Autowired private ContextManagerService contextManagerService;
    @Autowired private NextGenOpportunityServiceFactory serviceFactory;
    @Autowired private OpportunityService opportunityService;
    @Autowired private ProposalService proposalService;
    @Autowired private OpportunityRepository opportunityRepository;
    @Autowired private ProposalRepository proposalRepository;
    @Autowired private SamGovOrganisationRepository samGovOrganisationRepository;
    @Autowired private EbuyOrganisationRepository ebuyOrganisationRepository;
    @Autowired private SamGovOpportunityBusinessAlignmentService samGovAlignment;
    @Autowired private EbuyOpportunityTrackingService ebuyTrackingService;
    @Autowired private NextgenEntityManager nextgenEntityManager;
    @Autowired private DSLContext dsl;
    @Autowired private MockMvc mvc;

    @Autowired private UkTenderOrganisationService ukTenderOrganisationService;
    @Autowired private OpportunitySearchOcdsService opportunitySearchOcdsService;

    /**
     * Runs before each test because the isolation test switches the context to another user, and
     * the next test must start as the usual one.
     */
    @BeforeEach
    void signIn() {
        contextManagerService.initContext("alice");
    }

    /**
     * Creates the opportunity through the SIMPLE/MANUAL service with a fixed customer and due
     * date, and returns the new id from the returned DTO.
     */
    private int manual(String title) throws SQLException {
        ManualOpportunityRequest request = new ManualOpportunityRequest();
        request.setTitle(title);
        request.setCustomer("City Council");
        request.setDueDate(LocalDate.of(2027, 3, 1));
        return serviceFactory.getNextGenEntityService(EntityTypes.SIMPLE, EntitySource.MANUAL)
                .createOpportunity(request, WS, "alice").getOpportunityDTO().getId();
    }

    /**
     * The NAICS code is passed through as given; a null code makes creation throw
     * IllegalArgumentException, as the first test checks.
     */
    private SamGovRequest samGov(String title, String naics) {
        SamGovRequest request = new SamGovRequest();
        request.setTitle(title);
        request.setCustomer("Dept of Defense");
        request.setNaicsCode(naics);
        request.setStatus("Active");
        return request;
    }

    /**
     * Reads the stored total score from the enhanced lookup of the opportunity in WS.
     */
    private Integer score(int id) {
        return opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(WS, id).getOpportunityDTO().getScore().getTotalScore();
    }

    @Test
    void createsAndEditsManualSamGovAndOcdsOpportunities() throws Exception {
        // The profile names one agency and the 5415 NAICS prefix, so a request with code 541512
        // and this department as customer scores 100.
        SamGovOrganisation profile = new SamGovOrganisation();
        profile.setDepartmentAgencies(List.of("DEPT OF DEFENSE"));
        profile.setNaicsCodes(List.of("5415"));
        samGovOrganisationRepository.create(profile, WS);

        SamGovRequest samGovRequest = samGov("Radar upkeep", "541512");
        OpportunityFullDTO samGov = serviceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.SAM_GOV)
                .createOpportunity(samGovRequest, WS, "alice");
        int samGovId = samGov.getOpportunityDTO().getId();
        // The score is stored by this explicit call, which runs again after the update before the
        // score is read a second time.
        samGovAlignment.calculateAndStoreBusinessAlignment(samGovId, samGovOrganisationRepository.findByWorkspace(WS));
        assertThat(score(samGovId)).isEqualTo(100);
        int proposalId = proposalService.startProposal(samGovId);
        samGovRequest.setId(samGovId);
        // Changing only the NAICS code to one outside the 5415 prefix drops the score from 100 to
        // 50, and the new code also reaches the proposal already started from the opportunity.
        samGovRequest.setNaicsCode("336411");
        serviceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.SAM_GOV).updateOpportunity(samGovRequest, WS);
        samGovAlignment.calculateAndStoreBusinessAlignment(samGovId, samGovOrganisationRepository.findByWorkspace(WS));
        assertThat(score(samGovId)).isEqualTo(50);
        assertThat(((ProposalDetailsSamGovDTO) proposalService.getProposal(proposalId).getProposalDetailsDTO()).getNaicsCode())
                .isEqualTo("336411");
        // Creating without a NAICS code is refused.
        assertThatThrownBy(() -> serviceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.SAM_GOV)
                .createOpportunity(samGov("Radar upkeep", null), WS, "alice")).isInstanceOf(IllegalArgumentException.class);

        int manualId = manual("Bridge repairs");
        ManualOpportunityRequest manualEdit = new ManualOpportunityRequest();
        manualEdit.setId(manualId);
        manualEdit.setTitle("Bridge repairs, phase 2");
        manualEdit.setCustomer("County");
        // Updating through the manual service replaces the title and customer; both are read back,
        // the customer from the details DTO.
        serviceFactory.getNextGenEntityService(EntityTypes.SIMPLE, EntitySource.MANUAL).updateOpportunity(manualEdit, WS);
        OpportunityFullDTO manual = opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(WS, manualId);
        assertThat(manual.getOpportunityDTO().getTitle()).isEqualTo("Bridge repairs, phase 2");
        assertThat(((OpportunityDetailsManualDTO) manual.getOpportunityDetailsDTO()).getCustomer()).isEqualTo("County");
        int convertedProposal = proposalService.startProposal(manualId);
        // Updating a manual opportunity through the SAM_GOV service converts it: its details
        // become the SAM.gov type, and its existing proposal takes the US_GOV_CON type.
        SamGovRequest toSamGov = samGov("Bridge repairs, phase 2", "237310");
        toSamGov.setId(manualId);
        serviceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.SAM_GOV).updateOpportunity(toSamGov, WS);
        assertThat(opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(WS, manualId).getOpportunityDetailsDTO())
                .isInstanceOf(OpportunityDetailsSamGovDTO.class);
        assertThat(proposalService.getProposal(convertedProposal).getProposalDTO().getProposalType()).isEqualTo("US_GOV_CON");

        OcdsRequest ocds = new OcdsRequest();
        ocds.setTitle("School meals");
        ocds.setOcid("ocds-b5fd17-1");
        // Suitability is sent as one comma-separated string and read back as a list of its two
        // parts.
        ocds.setSuitability("SME,VCSE");
        ocds.setEstimatedValue(new BigDecimal("250000"));
        int ocdsId = serviceFactory.getNextGenEntityService(EntityTypes.OCDS, EntitySource.FIND_A_TENDER)
                .createOpportunity(ocds, WS, "alice").getOpportunityDTO().getId();
        // The update reuses the same request with the id and a CPV code added, and the stored
        // details show the new code.
        ocds.setId(ocdsId);
        ocds.setCpvCode("55524000");
        serviceFactory.getNextGenEntityService(EntityTypes.OCDS, EntitySource.FIND_A_TENDER).updateOpportunity(ocds, WS);
        OpportunityDetailsOcdsDTO details = (OpportunityDetailsOcdsDTO)
                opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(WS, ocdsId).getOpportunityDetailsDTO();
        assertThat(details.getCpvCode()).isEqualTo("55524000");
        assertThat(details.getSuitability()).containsExactly("SME", "VCSE");
    }

    @Test
    void listsCountsAndSummarisesTrackedOpportunities() throws Exception {
        // The three titles share a prefix that the lowercase search term matches, which keeps
        // other tests' opportunities out of the results; sorted by title in descending order they
        // come back as gamma, beta, alpha.
        manual("ListJob beta");
        manual("ListJob alpha");
        serviceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.SAM_GOV)
                .createOpportunity(samGov("ListJob gamma", "111"), WS, "alice");
        TrackedEntitiesRequest request = new TrackedEntitiesRequest();
        request.setSearch("listjob");
        request.setSortColumn("title");
        request.setSortOrder("DESC");
        assertThat(opportunityService.findAllTrackedForWorkspace(WS, request))
                .extracting(o -> o.getOpportunityDTO().getTitle()).containsExactly("ListJob gamma", "ListJob beta", "ListJob alpha");
        // Restricting types to SIMPLE leaves only the two manual opportunities, since the third
        // was created as US_GOV_CON.
        request.setTypes(List.of("SIMPLE"));
        assertThat(opportunityService.countAllTrackedForWorkspace(WS, request)).isEqualTo(2);
        assertThat(opportunityService.summarizeTrackedForWorkspace(WS).getBySource()).containsKey("MANUAL");
        // A manual opportunity has no alignment score, so the best-fit listing reports the string
        // N/A for it.
        assertThat(opportunityService.findEntitiesByBestFitForWorkspace(WS))
                .filteredOn(b -> b.getTitle().equals("ListJob alpha")).singleElement()
                .satisfies(b -> assertThat(b.getBusinessAlignmentScore()).isEqualTo("N/A"));
    }

    @Test
    void tracksArchivesWithTheProposalAndDeletesOnlyWithoutOne() throws Exception {
        int id = manual("Archive job");
        // The opportunity is first untracked through the repository so the service call has
        // something to change. That call returns true, and tracking again throws
        // OpportunityException.
        opportunityRepository.trackEntityByWorkspaceIdAndEntityId(WS, id, false);
        assertThat(opportunityService.trackEntityByWorkspaceIdAndEntityId(WS, id, "alice")).isTrue();
        assertThatThrownBy(() -> opportunityService.trackEntityByWorkspaceIdAndEntityId(WS, id, "alice"))
                .isInstanceOf(OpportunityException.class);

        // Once a proposal exists, the delete check reports it, and deletion is refused with
        // IllegalArgumentException.
        int proposalId = proposalService.startProposal(id);
        assertThat(opportunityService.checkOpportunityDelete(WS, id, "alice").isHasProposal()).isTrue();
        assertThatThrownBy(() -> opportunityService.deleteOpportunity(WS, id)).isInstanceOf(IllegalArgumentException.class);

        // Archiving with the flag set also archives the proposal, which is seen through the lookup
        // that includes archived rows. A second archive and a second unarchive each throw their
        // own exception.
        opportunityService.archive(WS, id, "alice", true);
        assertThat(proposalRepository.findByIdIncludingArchived(WS, proposalId).getArchivedAt()).isNotNull();
        assertThat(opportunityService.listArchived(WS)).extracting(o -> o.getOpportunityDTO().getId()).contains(id);
        assertThatThrownBy(() -> opportunityService.archive(WS, id, "alice", true)).isInstanceOf(OpportunityAlreadyArchivedException.class);
        opportunityService.unarchive(WS, id, "alice");
        assertThatThrownBy(() -> opportunityService.unarchive(WS, id, "alice")).isInstanceOf(OpportunityNotArchivedException.class);

        // An opportunity with no proposal and no local documents can be deleted, after which the
        // lookup comes back empty.
        int other = manual("Delete job");
        assertThat(opportunityService.checkOpportunityDelete(WS, other, "alice").getLocalDocumentCount()).isZero();
        opportunityService.deleteOpportunity(WS, other);
        assertThat(opportunityRepository.getOpportunity(WS, other)).isEmpty();
    }

    @Test
    void searchesStoredSamGovNoticesAndTracksOne() throws Exception {
        // Two notices are written straight into the search table; only the first title contains
        // the search term used below.
        dsl.insertInto(OPPORTUNITY_SEARCH_SAM_GOV, OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID, OPPORTUNITY_SEARCH_SAM_GOV.SOLICITATION_NUMBER,
                        OPPORTUNITY_SEARCH_SAM_GOV.TITLE, OPPORTUNITY_SEARCH_SAM_GOV.DEPARTMENT_AGENCY, OPPORTUNITY_SEARCH_SAM_GOV.NAICS_CODE,
                        OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE)
                .values("n1", "SOL-1", "Radar maintenance", "DEPT OF DEFENSE", "541512", LocalDateTime.of(2026, 11, 2, 0, 0))
                .values("n2", "SOL-2", "Office cleaning", "GSA", "561720", LocalDateTime.of(2026, 11, 3, 0, 0))
                .execute();
        String search = "{\"search\":\"radar\"}";
        // The search finds only SOL-1, which is not yet tracked.
        mvc.perform(post("/nextgen/opportunitySearch/samgov").with(user("alice")).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(search))
                .andExpect(jsonPath("$[*].solicitationNumber", contains("SOL-1")))
                .andExpect(jsonPath("$[0].tracked").value(false));
        // An empty filter counts the two seeded notices and answers with the plain text 2.
        mvc.perform(post("/nextgen/opportunitySearch/samgov/summary").with(user("alice")).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(content().string("2"));
        mvc.perform(get("/nextgen/opportunitySearch/samgov").param("solNumber", "SOL-2").with(user("alice")))
                .andExpect(jsonPath("$.title").value("Office cleaning"));
        // Tracking by solicitation number answers with the new opportunity's id as plain text. The
        // opportunity is stored with source SAM_GOV and marked best fit, and repeating the same
        // search then reports it as tracked.
        String id = mvc.perform(get("/nextgen/opportunitySearch/samgov/track").param("solNumber", "SOL-1").with(user("alice")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        OpportunityDTO tracked = opportunityRepository.getOpportunity(WS, Integer.parseInt(id)).orElseThrow();
        assertThat(tracked.getOpportunitySource()).isEqualTo("SAM_GOV");
        assertThat(tracked.getBestfit()).isTrue();
        mvc.perform(post("/nextgen/opportunitySearch/samgov").with(user("alice")).with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content(search))
                .andExpect(jsonPath("$[0].tracked").value(true));
        // The agency list holds both seeded agencies, in this order.
        mvc.perform(get("/nextgen/opportunitySearch/samgov/agencies").with(user("alice")))
                .andExpect(jsonPath("$", contains("DEPT OF DEFENSE", "GSA")));
        // Once the tracked opportunity is archived, tracking the same notice again answers 409.
        opportunityService.archive(WS, tracked.getId(), "alice", false);
        mvc.perform(get("/nextgen/opportunitySearch/samgov/track").param("solNumber", "SOL-1").with(user("alice")))
                .andExpect(status().isConflict());
    }

    @Test
    void promotesAnEbuySearchHitAndEditsIt() throws Exception {
        // The eBuy hit is seeded with a contract vehicle. The profile lists agency "va" and NAICS
        // prefix 334, and promotion scores 50 against it.
        dsl.insertInto(OPPORTUNITY_SEARCH_EBUY, OPPORTUNITY_SEARCH_EBUY.REQUEST_ID, OPPORTUNITY_SEARCH_EBUY.REQUEST_TITLE,
                        OPPORTUNITY_SEARCH_EBUY.DEPARTMENT_AGENCY, OPPORTUNITY_SEARCH_EBUY.CONTRACT_VEHICLE)
                .values("RFQ1", "Laptops", "VA", "MAS").execute();
        EbuyOrganisation profile = new EbuyOrganisation();
        profile.setAgencies(List.of("va"));
        profile.setNaicsCodes(List.of("334"));
        ebuyOrganisationRepository.create(profile, WS);

        int id = ebuyTrackingService.promoteEbuyOpportunityToOpportunity("RFQ1");
        assertThat(score(id)).isEqualTo(50);
        // Promoting the same request id twice throws OpportunityException.
        assertThatThrownBy(() -> ebuyTrackingService.promoteEbuyOpportunityToOpportunity("RFQ1")).isInstanceOf(OpportunityException.class);

        // The edit sets only the NAICS code and a Q&A deadline. The deadline string is stored as
        // midnight of that day, and the contract vehicle seeded above comes back null because the
        // request leaves it unset.
        EbuyRequest edit = new EbuyRequest();
        edit.setId(id);
        edit.setNaicsCode("334111");
        edit.setQaDeadline("2027-01-15");
        serviceFactory.getNextGenEntityService(EntityTypes.US_GOV_CON, EntitySource.EBUY).updateOpportunity(edit, WS);
        OpportunityDetailsEbuyDTO details = (OpportunityDetailsEbuyDTO)
                opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(WS, id).getOpportunityDetailsDTO();
        assertThat(details.getQaDeadline()).isEqualTo(LocalDateTime.of(2027, 1, 15, 0, 0));
        assertThat(details.getContractVehicle()).isNull();
    }

    @Test
    void scoresAndPromotesAnOcdsRecord() throws Exception {
        // The OCDS record's buyer and CPV code both match the profile, which is written in lower
        // case and as a four-digit prefix. The search hit therefore scores 100 and reports a
        // defined profile.
        dsl.insertInto(OPPORTUNITY_SEARCH_OCDS_RECORD, OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE, OPPORTUNITY_SEARCH_OCDS_RECORD.OCID,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE, OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_NAME, OPPORTUNITY_SEARCH_OCDS_RECORD.CPV_CODE)
                .values("FIND_A_TENDER", "ocds-h6vhtk-1", "Road gritting", "Kent County Council", "90620000").execute();
        UkTenderOrganisation profile = new UkTenderOrganisation();
        profile.setContractingAuthorities(List.of("kent county council"));
        profile.setCpvCodes(List.of("9062"));
        ukTenderOrganisationService.saveProfile(profile);

        OpportunitySearchOcdsRequest search = new OpportunitySearchOcdsRequest();
        search.setSearch("gritting");
        assertThat(opportunitySearchOcdsService.getAllOpportunitySearch(search)).singleElement()
                .satisfies(hit -> assertThat(hit.getScore()).isEqualTo(100))
                .satisfies(hit -> assertThat(hit.isProfileDefined()).isTrue());

        // Promotion keeps the source, stores a link that ends with the record's ocid, and carries
        // the score of 100 onto the opportunity.
        int id = opportunitySearchOcdsService.promoteOpportunitySearchToOpportunity("ocds-h6vhtk-1", OcdsDataSource.FIND_A_TENDER);
        OpportunityFullDTO promoted = opportunityRepository.findEntityByWorkspaceIdAndEntityIdEnhanced(WS, id);
        assertThat(promoted.getOpportunityDTO().getOpportunitySource()).isEqualTo("FIND_A_TENDER");
        assertThat(((OpportunityDetailsOcdsDTO) promoted.getOpportunityDetailsDTO()).getLink()).isEqualTo("https://www.find-tender.service.gov.uk/Procurement/ocds-h6vhtk-1");
        assertThat(promoted.getOpportunityDTO().getScore().getTotalScore()).isEqualTo(100);
    }

    @Test
    void anotherWorkspaceCannotReachTheOpportunity() throws Exception {
        // A second workspace is created along with a user whose default is that workspace; the
        // upsert repoints the user if it already exists.
        int id = manual("Private job");
        int other = dsl.insertInto(WORKSPACES, WORKSPACES.NAME).values("Other").returning(WORKSPACES.ID).fetchOne().getId();
        dsl.insertInto(USERS, USERS.USER_NAME, USERS.USER_PASS, USERS.DEFAULT_WORKSPACE).values("bob", "{noop}x", other)
                .onConflict(USERS.USER_NAME).doUpdate().set(USERS.DEFAULT_WORKSPACE, other).execute();
        // Acting as that user, the access check throws SQLException, archiving under the other
        // workspace throws OpportunityNotFoundException, and an update throws
        // OpportunityException. The title read from workspace 1 stays unchanged throughout.
        contextManagerService.initContext("bob");
        assertThatThrownBy(() -> nextgenEntityManager.validateNextgenEntityAccess(id)).isInstanceOf(SQLException.class);
        assertThatThrownBy(() -> opportunityService.archive(other, id, "bob", true)).isInstanceOf(OpportunityNotFoundException.class);
        ManualOpportunityRequest edit = new ManualOpportunityRequest();
        edit.setId(id);
        edit.setTitle("Taken over");
        assertThatThrownBy(() -> serviceFactory.getNextGenEntityService(EntityTypes.SIMPLE, EntitySource.MANUAL).updateOpportunity(edit, other))
                .isInstanceOf(OpportunityException.class);
        assertThat(opportunityRepository.getOpportunity(WS, id).orElseThrow().getTitle()).isEqualTo("Private job");
    }
}
