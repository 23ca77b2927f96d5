/*
 * Keeps a local store of OCDS releases and records in step with remote sources, and serves
 * workspace-scoped search, detail and promotion requests over that store. A sync pages through the
 * releases updated inside a lookback window using the adapter chosen for the source. On each page
 * it keeps the newest release per ocid and refreshes only the records whose stored latest release
 * is older. A refresh fetches the full record after a fixed delay, or builds one from the release
 * when no lookup id exists or the fetch fails. After the last page, orphaned releases are deleted
 * and business alignment is recalculated once for all changed ocids. The read and promote methods
 * take the workspace id and username from the context manager, so they need a request context to
 * be set.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentUkTenderRecord;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.adapters.OcdsSourceAdapter;
import com.calvitra.nextgen.domain.OcdsRecordResponse;
import com.calvitra.nextgen.domain.OcdsReleasesPageResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsCriteria;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsRequest;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsCompact;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsDetail;
import com.calvitra.nextgen.dto.UkTenderBusinessAlignmentScore;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityServiceFactory;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.OpportunitySearchOcdsRecordRepository;
import com.calvitra.nextgen.repository.OpportunitySearchOcdsReleaseRepository;
import com.calvitra.nextgen.repository.UkTenderOpportunitySearchBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.UkTenderOrganisationRepository;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class OpportunitySearchOcdsService {

    /**
     * Pause in milliseconds taken before every full record fetch in a sync, so a page with 40
     * ocids to refresh waits at least 6 seconds in total.
     */
    private static final long RATE_LIMIT_DELAY_MS = 150L;
    /**
     * All injected adapters; getAdapter returns the first whose source matches, so if two adapters
     * share a source, list order decides which one is used.
     */
    private final List<OcdsSourceAdapter> adapters;
    private final OpportunitySearchOcdsReleaseRepository releaseRepository;
    private final OpportunitySearchOcdsRecordRepository recordRepository;
    private final ContextManagerService contextManagerService;
    private final NextGenOpportunityServiceFactory nextGenOpportunityServiceFactory;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final OpportunityRepository opportunityRepository;
    private final UkTenderOrganisationService ukTenderOrganisationService;
    private final UkTenderOpportunitySearchBusinessAlignmentService ukTenderBusinessAlignmentService;
    private final UkTenderOpportunitySearchBusinessAlignmentRepository ukTenderOpportunitySearchBusinessAlignmentRepository;
    private final UkTenderOrganisationRepository ukTenderOrganisationRepository;
    private final UkTenderOpportunityBusinessAlignmentService ukTenderOpportunityBusinessAlignmentService;

    /**
     * Runs the sync for one source over the last lookbackHours hours. Any failure, including a
     * missing adapter, is wrapped in OpportunityException, and pages already processed stay stored
     * because nothing is rolled back here.
     */
    public void syncRecentReleasesAndRecords(OcdsDataSource source, int lookbackHours) throws OpportunityException {
        try {
            OcdsSourceAdapter adapter = getAdapter(source);
            // The window is fixed once in UTC before paging starts, so every page is requested for
            // the same range; for example, 24 lookback hours gives from = now minus 24h and to =
            // now.
            OffsetDateTime updatedTo = OffsetDateTime.now(ZoneOffset.UTC);
            OffsetDateTime updatedFrom = updatedTo.minusHours(lookbackHours);
            // A null cursor asks the adapter for the first page; each later request passes the
            // cursor returned by the previous page.
            String cursor = null;
            int totalReleases = 0;
            // These totals count refresh outcomes, so an ocid refreshed on two pages adds 2 here,
            // while changedOcids holds it once.
            int totalChangedOcids = 0;
            int totalSynthesizedOcids = 0;
            Set<String> changedOcids = new HashSet<>();

            do {
                String url = adapter.buildReleasePackagesUrl(updatedFrom, updatedTo, cursor);
                OcdsReleasesPageResponse page = adapter.fetchReleasePage(url);
                // The cursor is read before the releases are processed; the loop ends when a page
                // returns a null or blank cursor.
                cursor = page.cursor();

                // Both collections are rebuilt for each page, so per-ocid deduplication and the
                // skip set used by fetchAndStoreRecord only cover the current page.
                Map<String, OpportunitySearchOcdsRelease> newReleasesByOcid = new HashMap<>();
                Set<String> allBatchReleases = new HashSet<>();

                // A page with a null release list adds nothing but still advances the cursor.
                if (page.releases() != null) {
                    totalReleases += page.releases().size();
                    for (OpportunitySearchOcdsRelease release : page.releases()) {
                        // Releases that are already stored are not inserted again but still take
                        // part, so shouldRefresh decides whether their record needs a refresh.
                        if (releaseRepository.insertIfNotExists(release)) allBatchReleases.add(release.getReleaseId());
                        // Keeps one release per ocid: the latest release in this page by
                        // isLaterThan. On a tie with a differing id, the one met later in the page
                        // wins. The remapping function only runs when the ocid is already present,
                        // so existing is never null there.
                        newReleasesByOcid.merge(release.getOcid(), release, (existing, candidate) -> {
                            if (existing == null || isLaterThan(candidate.getReleaseDate(), candidate.getReleaseId(),
                                    existing.getReleaseDate(), existing.getReleaseId())) {
                                return candidate;
                            }
                            return existing;
                        });
                    }
                }

                if (!newReleasesByOcid.isEmpty()) {
                    // One repository call loads the stored records for all of this page's ocids,
                    // instead of one lookup per ocid.
                    Map<String, OpportunitySearchOcdsRecord> recordMetaByOcid =
                            recordRepository.getMapBySourceAndOcids(source, newReleasesByOcid.keySet());

                    for (Map.Entry<String, OpportunitySearchOcdsRelease> entry : newReleasesByOcid.entrySet()) {
                        String ocid = entry.getKey();
                        OpportunitySearchOcdsRelease lastRelease = entry.getValue();
                        // Null here means no stored record exists yet, which shouldRefresh treats
                        // as needing a fetch.
                        OpportunitySearchOcdsRecord existingRecord = recordMetaByOcid.get(ocid);

                        if (!shouldRefresh(existingRecord, lastRelease)) continue;

                        String lookupId = adapter.getRecordLookupId(lastRelease);

                        // With no usable lookup id, the record is built from the release itself
                        // and counted as both changed and synthesized, but only when synthesis
                        // stores something.
                        if (lookupId == null || lookupId.isBlank()) {
                            log.warn("No record lookup id available for source {} ocid {}", source, ocid);
                            if (synthesizeFallbackRecord(adapter, source, ocid, lastRelease)) {
                                totalChangedOcids++;
                                totalSynthesizedOcids++;
                                changedOcids.add(ocid);
                            }
                        } else {
                            // deltas[0] is 1 when a record was stored, and deltas[1] is 1 when
                            // that record was synthesized; {0, 0} means nothing changed, so the
                            // ocid stays out of the recalculation set.
                            int[] deltas = fetchAndStoreRecord(adapter, source, ocid, lookupId, lastRelease, allBatchReleases);
                            totalChangedOcids += deltas[0];
                            totalSynthesizedOcids += deltas[1];
                            if (deltas[0] > 0) changedOcids.add(ocid);
                        }
                    }
                }

            } while (cursor != null && !cursor.isBlank());

            // Runs only after every page has been processed.
            releaseRepository.deleteOrphanedReleases();
            // Skipping the call on an empty set avoids a recalculation when no record changed in
            // the whole window.
            if (!changedOcids.isEmpty()) {
                ukTenderBusinessAlignmentService.calculateForChangedRecords(source, changedOcids);
            }

            log.info("Synced source {} releases={} changedOcids={} synthesizedOcids={}",
                    source, totalReleases, totalChangedOcids, totalSynthesizedOcids);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OpportunityException("Failed syncing OCDS source " + source, e);
        } catch (Exception e) {
            throw new OpportunityException("Failed syncing OCDS source " + source, e);
        }
    }

    /**
     * Refreshes one record directly by ocid, passing the ocid as the lookup id instead of asking
     * the adapter for one, and with no delay or synthesis fallback. The last release in the
     * response list order sets the refresh time and latest release id; with an empty list, the
     * record is stored as the adapter returned it.
     */
    public void syncRecord(OcdsDataSource source, String ocid) throws OpportunityException {
        OcdsSourceAdapter adapter = getAdapter(source);

        OcdsRecordResponse recordResponse = adapter.fetchRecord(ocid);

        OpportunitySearchOcdsRelease lastRelease = null;
        for (OpportunitySearchOcdsRelease release : recordResponse.releases()) {
            releaseRepository.insertIfNotExists(release);
            lastRelease = release;
        }

        if (lastRelease != null) {
            recordResponse.record().setLastRefreshedAt(lastRelease.getReleaseDate());
            recordResponse.record().setLatestReleaseId(lastRelease.getReleaseId());
        }

        recordRepository.insertOrUpdate(recordResponse.record());
    }

    /**
     * Compares enum constants by identity and throws IllegalArgumentException when no adapter
     * serves the source; every caller that resolves an adapter depends on this.
     */
    private OcdsSourceAdapter getAdapter(OcdsDataSource source) {
        return adapters.stream()
                .filter(a -> a.getSource() == source)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No adapter configured for source " + source));
    }

    /**
     * Returns the search rows for the context workspace. The profile flag is looked up once and
     * the same value is copied onto every row, so an empty result needs no lookup work.
     */
    public List<OpportunitySearchOcdsCompact> getAllOpportunitySearch(OpportunitySearchOcdsRequest opportunitySearchRequest)
            throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        OpportunitySearchOcdsCriteria criteria = new OpportunitySearchOcdsCriteria();
        criteria.setWorkspaceId(workspaceId);
        criteria.fromRequest(opportunitySearchRequest);

        List<OpportunitySearchOcdsCompact> opportunities = recordRepository.findLatestOpportunitySearch(criteria);
        boolean profileDefined = ukTenderOrganisationService.profileExists(workspaceId);
        opportunities.forEach(r -> r.setProfileDefined(profileDefined));
        return opportunities;
    }

    /**
     * Builds the same criteria as getAllOpportunitySearch, so the count matches the rows that
     * method returns for the same request.
     */
    public Integer countAllOpportunitySearch(OpportunitySearchOcdsRequest opportunitySearchRequest) throws SQLException {
        OpportunitySearchOcdsCriteria criteria = new OpportunitySearchOcdsCriteria();
        criteria.setWorkspaceId(contextManagerService.getContext().getWorkspaceId());
        criteria.fromRequest(opportunitySearchRequest);
        return recordRepository.countLatestOpportunitySearch(criteria);
    }

    /**
     * Throws OpportunityException when the source and ocid pair has no stored record; otherwise
     * returns the extended detail with the workspace's alignment score attached when one exists.
     */
    public OpportunitySearchOcdsDetail getOpportunitySearchDetails(OcdsDataSource source, String ocid)
            throws OpportunityException, SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        Optional<OpportunitySearchOcdsDetail> detailOptional =
                recordRepository.getBySourceAndOcidExtended(source, ocid);
        if (detailOptional.isEmpty()) throw new OpportunityException("Opportunity search not found");

        OpportunitySearchOcdsDetail detail = detailOptional.get();
        addUkTenderOpportunitySearchBusinessAlignmentScores(detail, workspaceId);
        return detail;
    }

    /**
     * Leaves the score unset when the detail has no id or the workspace has no stored alignment
     * row; the id is converted with intValue for the lookup.
     */
    private void addUkTenderOpportunitySearchBusinessAlignmentScores(OpportunitySearchOcdsDetail detail, int workspaceId) {
        if (detail.getId() != null) {
            OpportunitySearchBusinessAlignmentUkTenderRecord record =
                    ukTenderOpportunitySearchBusinessAlignmentRepository.findByIdAndWorkspaceId(detail.getId().intValue(), workspaceId);
            if (record != null) {
                UkTenderBusinessAlignmentScore score = UkTenderBusinessAlignmentScore.builder()
                        .contractingAuthorityScore(record.getContractingAuthorityScore())
                        .cpvCodeScore(record.getCpvCodeScore())
                        .noticeTypeScore(record.getNoticeTypeScore())
                        .suitabilityScore(record.getSuitabilityScore())
                        .estimatedValueScore(record.getEstimatedValueScore())
                        .deliveryRegionScore(record.getDeliveryRegionScore())
                        .localityScore(record.getLocalityScore())
                        .countryScore(record.getCountryScore())
                        .buyerTypeScore(record.getBuyerTypeScore())
                        .procedureTypeScore(record.getProcedureTypeScore())
                        .totalScore(record.getScore())
                        .build();
                detail.setScore(score);
            }
        }
    }

    /**
     * Returns true when the first release should replace the second. A dated release beats an
     * undated one; for example, a candidate one hour newer gives cmp > 0 and true. On equal dates,
     * or when both are undated, any differing id counts as later, so the check is true in both
     * directions, and the later-seen release wins in the merge. OffsetDateTime.compareTo compares
     * the instant first and then the local time, so the same instant at 10:00+01:00 and 09:00Z
     * gives cmp > 0.
     */
    public boolean isLaterThan(OffsetDateTime checkReleaseDate, String checkReleaseId,
                               OffsetDateTime existingReleaseDate, String existingReleaseId) {
        if (checkReleaseDate == null && existingReleaseDate == null)
            return !Objects.equals(checkReleaseId, existingReleaseId);
        if (checkReleaseDate == null) return false;
        if (existingReleaseDate == null) return true;
        int cmp = checkReleaseDate.compareTo(existingReleaseDate);
        if (cmp > 0) return true;
        if (cmp < 0) return false;
        return !Objects.equals(checkReleaseId, existingReleaseId);
    }

    /**
     * Fetches and stores the full record for one ocid and returns {changed, synthesized}. The
     * record's refresh time and latest release fields are taken from the page's release, not from
     * the fetched record. Releases from the response are inserted unless this page already
     * inserted their id. An OpportunityException from the fetch or the store falls back to
     * synthesis; other runtime exceptions reach the sync's catch and stop the whole sync.
     */
    private int[] fetchAndStoreRecord(OcdsSourceAdapter adapter, OcdsDataSource source, String ocid, String lookupId,
                                      OpportunitySearchOcdsRelease lastRelease, Set<String> allBatchReleases) throws InterruptedException {
        try {
            // The sleep is inside the try, so an interrupt during the delay takes the
            // InterruptedException path and no fetch is made.
            Thread.sleep(RATE_LIMIT_DELAY_MS);
            OcdsRecordResponse recordResponse = adapter.fetchRecord(lookupId);

            recordResponse.record().setLastRefreshedAt(lastRelease.getReleaseDate());
            recordResponse.record().setLatestReleaseId(lastRelease.getReleaseId());
            recordResponse.record().setLatestReleaseDate(lastRelease.getReleaseDate());
            recordRepository.insertOrUpdate(recordResponse.record());

            for (OpportunitySearchOcdsRelease release : recordResponse.releases()) {
                if (!allBatchReleases.contains(release.getReleaseId())) {
                    releaseRepository.insertIfNotExists(release);
                }
            }
            return new int[]{1, 0};

        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            log.warn("Interrupted while delaying record fetch for source {} ocid {}", source, ocid, ie);
            throw ie;
        } catch (OpportunityException e) {
            log.warn("Failed to fetch or handle record for source {} ocid {} lookupId {} message '{}' synthesizing...",
                    source, ocid, lookupId, e.getMessage());
            // A successful synthesis still counts as a change, giving {1, 1}; a failed one gives
            // {0, 0}.
            return synthesizeFallbackRecord(adapter, source, ocid, lastRelease) ? new int[]{1, 1} : new int[]{0, 0};
        }
    }

    /**
     * Returns true only when the adapter yields a non-null record and the store call returns
     * without throwing. Any exception is logged and turned into false, so one bad ocid does not
     * stop the sync.
     */
    private boolean synthesizeFallbackRecord(OcdsSourceAdapter adapter, OcdsDataSource source, String ocid, OpportunitySearchOcdsRelease release) {
        try {
            OpportunitySearchOcdsRecord rec = adapter.synthesizeRecordFromRelease(source, release);
            if (rec != null) {
                recordRepository.insertOrUpdate(rec);
                return true;
            }
        } catch (Exception synthException) {
            log.error("Failed to synthesize fallback record for source {} ocid {} pushing on", source, ocid, synthException);
        }
        return false;
    }

    /**
     * A missing record always refreshes; otherwise the release must be later than the stored
     * latest release by the isLaterThan rules.
     */
    private boolean shouldRefresh(OpportunitySearchOcdsRecord rec, OpportunitySearchOcdsRelease release) {
        if (rec == null) return true;
        // A record already at this release is current; its stored date may be less precise than the page's.
        if (Objects.equals(release.getReleaseId(), rec.getLatestReleaseId())) return false;
        // For example, a stored latest date of 09:00 and a release dated 10:00 give true; a stored
        // date of 10:00 against a release dated 09:00 gives false, so an older release found on a
        // page never overwrites the record.
        return isLaterThan(release.getReleaseDate(), release.getReleaseId(),
                rec.getLatestReleaseDate(), rec.getLatestReleaseId());
    }

    /**
     * Builds a new tracked, non-bestfit opportunity stamped with the current local time and the
     * context username. The opportunity source is always FIND_A_TENDER, and the source argument
     * only selects the adapter for the detail link.
     */
    private OpportunityFullDTO mapOcdsSearchToOpportunity(
            int workspaceId,
            String workspaceUsername,
            OcdsDataSource source,
            OpportunitySearchOcdsRecord search) {

        OpportunityDTO opportunityDTO = new OpportunityDTO();
        opportunityDTO.setWorkspaceId(workspaceId);
        opportunityDTO.setTracked(true);
        opportunityDTO.setTrackedDate(LocalDateTime.now());
        opportunityDTO.setTrackedBy(workspaceUsername);
        opportunityDTO.setBestfit(false);
        opportunityDTO.setTitle(search.getTitle());
        opportunityDTO.setDescription(search.getDescription());
        opportunityDTO.setOpportunitySource(String.valueOf(EntitySource.FIND_A_TENDER));
        opportunityDTO.setOpportunityType(EntityTypes.OCDS.toString());

        OpportunityFullDTO fullDTO = new OpportunityFullDTO();
        fullDTO.setOpportunityDTO(opportunityDTO);
        fullDTO.setOpportunityDetailsDTO(mapOcdsSearchToOpportunityDetails(source, search));
        return fullDTO;
    }

    /**
     * Promotes a stored search record into a tracked opportunity for the context workspace and
     * returns the id from insertOpportunity. A missing search record throws before any write.
     * Alignment, the Intercom event and the activity log run only after the insert returns.
     */
    public int promoteOpportunitySearchToOpportunity(String ocid, OcdsDataSource source)
            throws OpportunityException, SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String workspaceUsername = contextManagerService.getContext().getUsername();

        NextGenOpportunityService<?> nextGenOpportunityService =
                nextGenOpportunityServiceFactory.getNextGenEntityService(
                        EntityTypes.OCDS, com.calvitra.nextgen.enums.EntitySource.FIND_A_TENDER);

        Optional<OpportunitySearchOcdsRecord> opportunitySearch = recordRepository.getBySourceAndOcid(source, ocid);
        if (opportunitySearch.isEmpty()) throw new OpportunityException("Opportunity search not found");

        Optional<OpportunityFullDTO> exists =
                opportunityRepository.findEntityByWorkspaceIdAndExternalId(workspaceId, ocid);

        // An opportunity already held for this workspace and ocid is reused; the mapping, and its
        // call to get on the search record, run only when none exists.
        OpportunityFullDTO opportunity = exists.orElseGet(() ->
                mapOcdsSearchToOpportunity(workspaceId, workspaceUsername, source, opportunitySearch.get()));

        int nextgenEntityId = nextGenOpportunityService.insertOpportunity(opportunity);

        // The profile is passed as found; this method does not check it for null.
        UkTenderOrganisation profile = ukTenderOrganisationRepository.findByWorkspace(workspaceId);
        ukTenderOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(nextgenEntityId, profile);

        intercomService.sendUserEvent(workspaceUsername, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        workspaceActivityService.logWorkspaceActivity(workspaceId, workspaceUsername, null, null, null, 100);

        return nextgenEntityId;
    }

    /**
     * Copies the stored record field by field into the detail DTO. The ocid fills both externalId
     * and ocid, createdDate reuses the published date, and the link comes from the source's
     * adapter, so a source with no adapter makes the mapping throw.
     */
    private OpportunityDetailsOcdsDTO mapOcdsSearchToOpportunityDetails(OcdsDataSource source, OpportunitySearchOcdsRecord rec) {
        return OpportunityDetailsOcdsDTO.builder()
                .externalId(rec.getOcid())
                .ocid(rec.getOcid())
                .sourceCode(rec.getSourceCode())
                .latestReleaseId(rec.getLatestReleaseId())
                .latestReleaseDate(toLocalDateTimeOrNull(rec.getLatestReleaseDate()))
                .tenderReference(rec.getTenderReference())
                .status(rec.getStatus())
                .publishedDate(toLocalDateTimeOrNull(rec.getPublishedDate()))
                .submissionDeadline(toLocalDateTimeOrNull(rec.getSubmissionDeadline()))
                .enquiryDeadline(toLocalDateTimeOrNull(rec.getEnquiryDeadline()))
                .procurementStage(rec.getProcurementStage())
                .procurementCategory(rec.getProcurementCategory())
                .procedureType(rec.getProcedureType())
                .procurementMethod(rec.getProcurementMethod())
                .legalBasis(rec.getLegalBasis())
                .aboveThreshold(rec.getAboveThreshold())
                .frameworkAgreement(rec.getIsFrameworkAgreement())
                .estimatedValue(rec.getEstimatedValue())
                .currency(rec.getCurrency())
                .cpvCode(rec.getCpvCode())
                .cpvDescription(rec.getCpvDescription())
                .additionalCpvCodes(rec.getAdditionalCpvCodes())
                .buyerName(rec.getBuyerName())
                .buyerId(rec.getBuyerId())
                .buyerStreetAddress(rec.getBuyerStreetAddress())
                .buyerLocality(rec.getBuyerLocality())
                .buyerPostalCode(rec.getBuyerPostalCode())
                .buyerRegion(rec.getBuyerRegion())
                .buyerCountry(rec.getBuyerCountry())
                .buyerType(rec.getBuyerType())
                .buyerWebsite(rec.getBuyerWebsite())
                .contactName(rec.getContactName())
                .contactEmail(rec.getContactEmail())
                .contactTelephone(rec.getContactTelephone())
                .deliveryRegion(rec.getDeliveryRegion())
                .deliveryCountry(rec.getDeliveryCountry())
                .deliveryLocationDescription(rec.getDeliveryLocationDescription())
                .numberOfLots(rec.getNumberOfLots())
                .noticeType(rec.getNoticeType())
                .noticeTypeDescription(rec.getNoticeTypeDescription())
                .allTenderReferences(rec.getAllTenderReferences())
                .allNoticeTypes(rec.getAllNoticeTypes())
                .allNoticeTypeDescriptions(rec.getAllNoticeTypeDescriptions())
                .suitability(rec.getSuitability())
                .documents(rec.getDocuments())
                .contracts(rec.getContracts())
                .planning(rec.getPlanning())
                .awards(rec.getAwards())
                .lots(rec.getLots())
                .relatedProcesses(rec.getRelatedProcesses())
                .tender(rec.getTender())
                .parties(rec.getParties())
                .relatedProcessOcids(rec.getRelatedProcessOcids())
                .link(getAdapter(source).getPublicRecordURL(rec.getOcid()))
                .createdDate(toLocalDateTimeOrNull(rec.getPublishedDate()))
                .build();
    }

    /**
     * Keeps the wall-clock time at the value's own offset without converting to UTC or the server
     * zone, so 10:00+02:00 becomes 10:00; null stays null.
     */
    private LocalDateTime toLocalDateTimeOrNull(OffsetDateTime dateTime) {
        return dateTime != null ? dateTime.toLocalDateTime() : null;
    }
}
