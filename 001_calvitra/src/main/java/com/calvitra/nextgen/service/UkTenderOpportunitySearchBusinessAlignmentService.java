/*
 * Stores, for each workspace and each OCDS search record, one score per UK-tender criterion plus
 * the overall score. store rebuilds the details DTO from a record and scores every criterion
 * through its own single-criterion tally. It takes the total from
 * UkTenderOpportunityBusinessAlignmentService.calculate, so both follow the same rules.
 * recalculateBusinessAlignmentScores clears and refills one workspace after its profile changes,
 * while calculateForChangedRecords refreshes only the given records across every workspace that
 * has a profile.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentUkTenderRecord;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.repository.OpportunitySearchOcdsRecordRepository;
import com.calvitra.nextgen.repository.UkTenderOpportunitySearchBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.UkTenderOrganisationRepository;
import com.calvitra.nextgen.util.BusinessAlignmentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Scores the stored OCDS records against UK-tender profiles: per criterion 100 (met), 0 (not met)
 * or null (not set), and the total as UkTenderOpportunityBusinessAlignmentService computes it.
 */
@Service
@RequiredArgsConstructor
public class UkTenderOpportunitySearchBusinessAlignmentService {
    private final OpportunitySearchOcdsRecordRepository recordRepository;
    private final UkTenderOpportunitySearchBusinessAlignmentRepository scoreRepository;
    private final UkTenderOrganisationRepository organisationRepository;

    /**
     * Scores one criterion alone: the operator adds a single criterion to a fresh tally, so
     * score() reflects only that criterion, giving 100, 0 or null as the class comment describes.
     */
    private static Integer one(UnaryOperator<BusinessAlignmentUtils.Tally> criterion) {
        return criterion.apply(BusinessAlignmentUtils.tally()).score();
    }

    /**
     * The same null-to-empty guard as in UkTenderOpportunityBusinessAlignmentService, needed here
     * because this service builds its own CPV list for the CPV column.
     */
    private static String[] orEmpty(String[] values) {
        return values == null ? new String[0] : values;
    }

    private void store(OpportunitySearchOcdsRecord r, UkTenderOrganisation p, int workspaceId) {
        // The record is copied into the same DTO that calculate takes, so the total is computed
        // from exactly the values the per-criterion scores use.
        OpportunityDetailsOcdsDTO d = OpportunityDetailsOcdsDTO.builder()
                .buyerName(r.getBuyerName()).cpvCode(r.getCpvCode()).additionalCpvCodes(r.getAdditionalCpvCodes())
                .noticeType(r.getNoticeType()).suitability(r.getSuitability()).deliveryRegion(r.getDeliveryRegion())
                .buyerLocality(r.getBuyerLocality()).buyerCountry(r.getBuyerCountry()).buyerType(r.getBuyerType())
                .procedureType(r.getProcedureType()).estimatedValue(r.getEstimatedValue()).build();
        // The main code goes last, after the additional ones; the additional codes must hold no
        // null, since List.of rejects null elements.
        List<String> cpvCodes = new ArrayList<>(List.of(orEmpty(d.getAdditionalCpvCodes())));
        cpvCodes.add(d.getCpvCode());
        // The new row carries both the record id and the workspace id, so one record gets a
        // separate score row for each workspace it is scored for.
        OpportunitySearchBusinessAlignmentUkTenderRecord score = scoreRepository.newScore();
        score.setId(r.getId());
        score.setWorkspaceId(workspaceId);
        score.setContractingAuthorityScore(one(t -> t.text(p.getContractingAuthorities(), d.getBuyerName())));
        score.setCpvCodeScore(one(t -> t.code(p.getCpvCodes(), cpvCodes.toArray(String[]::new))));
        score.setNoticeTypeScore(one(t -> t.text(p.getNoticeTypes(), d.getNoticeType())));
        score.setSuitabilityScore(one(t -> t.text(p.getSuitabilities(), orEmpty(d.getSuitability()))));
        score.setDeliveryRegionScore(one(t -> t.text(p.getDeliveryRegions(), orEmpty(d.getDeliveryRegion()))));
        score.setLocalityScore(one(t -> t.text(p.getLocalities(), d.getBuyerLocality())));
        score.setCountryScore(one(t -> t.text(p.getCountries(), d.getBuyerCountry())));
        score.setBuyerTypeScore(one(t -> t.text(p.getBuyerTypes(), d.getBuyerType())));
        score.setProcedureTypeScore(one(t -> t.text(p.getProcedureTypes(), d.getProcedureType())));
        // These criteria mirror the tally in
        // UkTenderOpportunityBusinessAlignmentService.calculate; a criterion added there needs its
        // own column and line here to keep the two in step.
        score.setEstimatedValueScore(one(t -> t.range(p.getEstimatedValueMin(), p.getEstimatedValueMax(), d.getEstimatedValue())));
        // The total is not derived from the columns above; calculate computes it again from the
        // same DTO.
        score.setScore(UkTenderOpportunityBusinessAlignmentService.calculate(d, p));
        scoreRepository.save(score);
    }

    /** Rescores every stored record for the workspace after its profile changed. */
    public void recalculateBusinessAlignmentScores(UkTenderOrganisation profile, int workspaceId) {
        // Deleting first means the workspace ends up with only the rows the loop below writes, so
        // records that are no longer returned keep no old score.
        scoreRepository.deleteByWorkspace(workspaceId);
        // A null source and null ocids are passed where the method comment promises every stored
        // record.
        recordRepository.findRecords(null, null).forEach(r -> store(r, profile, workspaceId));
    }

    /** Rescores the changed records of the source for every workspace with a profile. */
    public void calculateForChangedRecords(OcdsDataSource source, Set<String> ocids) {
        // Records are loaded once and reused for every workspace, and only the profile is fetched
        // per workspace. So w workspaces and r records make w profile reads and w × r saves.
        List<OpportunitySearchOcdsRecord> records = recordRepository.findRecords(source, ocids);
        for (Integer workspaceId : scoreRepository.findWorkspacesWithProfile()) {
            UkTenderOrganisation profile = organisationRepository.findByWorkspace(workspaceId);
            records.forEach(r -> store(r, profile, workspaceId));
        }
    }
}
