/*
 * Reads and writes stored OCDS records with jOOQ, where each row is identified by its source,
 * stored as the enum constant's name, together with its ocid. Single-record reads share the `of`
 * condition. Searching builds one filter in `matching`, and both the page query and the count
 * query use it, so a page and its total agree. `insertOrUpdate` upserts on the (source, ocid)
 * pair. The page query left-joins the business-alignment score for the criteria's workspace, so a
 * record with no score still appears, with a null score.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchOcdsRecordRecord;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsCriteria;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsCompact;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** The stored OCDS records, one per (source, ocid), each holding its latest compiled state. */
@Repository
@RequiredArgsConstructor
public class OpportunitySearchOcdsRecordRepository {
    private final DSLContext dslContext;

    /**
     * Matches one row by source and ocid. The source is compared through `name()`, so a null
     * source throws a NullPointerException before any query runs.
     */
    private static Condition of(OcdsDataSource source, String ocid) {
        return OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE.eq(source.name()).and(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID.eq(ocid));
    }

    /**
     * Keys the result by ocid, which is safe only because all rows share one source. Ocids with no
     * stored row are simply absent from the map. If two rows carried the same ocid,
     * `Collectors.toMap` would throw IllegalStateException.
     */
    public Map<String, OpportunitySearchOcdsRecord> getMapBySourceAndOcids(OcdsDataSource source, Collection<String> ocids) {
        return dslContext.selectFrom(OPPORTUNITY_SEARCH_OCDS_RECORD)
                .where(OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE.eq(source.name()).and(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID.in(ocids)))
                .fetchInto(OpportunitySearchOcdsRecord.class).stream()
                .collect(Collectors.toMap(OpportunitySearchOcdsRecord::getOcid, r -> r));
    }

    /** Stores the record, replacing the stored one of the same source and ocid. */
    public void insertOrUpdate(OpportunitySearchOcdsRecord record) {
        // `newRecord` copies the POJO's values into a table record and marks every field as
        // changed. `set(rec)` writes only the changed fields.
        OpportunitySearchOcdsRecordRecord rec = dslContext.newRecord(OPPORTUNITY_SEARCH_OCDS_RECORD, record);
        // Unmarking ID keeps it out of both the INSERT and the DO UPDATE SET. On insert the
        // database assigns the id, and on conflict the existing row keeps its id. Without this
        // step, the POJO's ID, even a null one, would be written.
        rec.changed(OPPORTUNITY_SEARCH_OCDS_RECORD.ID, false);
        // ON CONFLICT on (SOURCE, OCID) needs a unique constraint on those two columns. The update
        // then overwrites every other column with the new record's values, nulls included.
        dslContext.insertInto(OPPORTUNITY_SEARCH_OCDS_RECORD).set(rec)
                .onConflict(OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE, OPPORTUNITY_SEARCH_OCDS_RECORD.OCID)
                .doUpdate().set(rec).execute();
    }

    public Optional<OpportunitySearchOcdsRecord> getBySourceAndOcid(OcdsDataSource source, String ocid) {
        return dslContext.selectFrom(OPPORTUNITY_SEARCH_OCDS_RECORD).where(of(source, ocid))
                .fetchOptionalInto(OpportunitySearchOcdsRecord.class);
    }

    /**
     * Runs the same query as `getBySourceAndOcid` but maps the row into the detail DTO, by column
     * name, instead of the table POJO.
     */
    public Optional<OpportunitySearchOcdsDetail> getBySourceAndOcidExtended(OcdsDataSource source, String ocid) {
        return dslContext.selectFrom(OPPORTUNITY_SEARCH_OCDS_RECORD).where(of(source, ocid))
                .fetchOptionalInto(OpportunitySearchOcdsDetail.class);
    }

    /**
     * Starts from `noCondition`, so criteria with no filter set match every record. Each filter
     * present is ANDed in.
     */
    private static Condition matching(OpportunitySearchOcdsCriteria criteria) {
        Condition condition = DSL.noCondition();
        if (criteria.getSearch() != null) {
            // Every search word must appear in the title or the description, ignoring case. For
            // example, "cloud  hosting" is trimmed and split on runs of whitespace into "cloud"
            // and "hosting", and a record needs both.
            for (String word : criteria.getSearch().trim().split("\\s+")) {
                // A search of only spaces trims to "", and splitting that yields one empty word.
                // Skipping it keeps an empty CONTAINS from being added.
                if (!word.isEmpty()) {
                    condition = condition.and(OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE.containsIgnoreCase(word)
                            .or(OPPORTUNITY_SEARCH_OCDS_RECORD.DESCRIPTION.containsIgnoreCase(word)));
                }
            }
        }
        // Here the source is compared as the given string, not through an enum `name()`. A blank
        // string adds no filter.
        if (criteria.getSource() != null && !criteria.getSource().isBlank()) {
            condition = condition.and(OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE.eq(criteria.getSource()));
        }
        if (criteria.getNoticeTypes() != null && !criteria.getNoticeTypes().isEmpty()) {
            condition = condition.and(OPPORTUNITY_SEARCH_OCDS_RECORD.NOTICE_TYPE.in(criteria.getNoticeTypes()));
        }
        // CPV codes are prefix matches ORed together. Each code is trimmed first, so " 72" matches
        // "72000000".
        if (criteria.getCpvCodes() != null && !criteria.getCpvCodes().isEmpty()) {
            condition = condition.and(DSL.or(criteria.getCpvCodes().stream()
                    .map(code -> OPPORTUNITY_SEARCH_OCDS_RECORD.CPV_CODE.startsWith(code.trim())).toList()));
        }
        return condition;
    }

    /** One page of the matching records, latest release first, with the workspace's score. */
    public List<OpportunitySearchOcdsCompact> findLatestOpportunitySearch(OpportunitySearchOcdsCriteria criteria) {
        // The workspace test sits in the join's ON clause, not in WHERE. That keeps records with
        // no score row for the workspace, with a null SCORE. In WHERE it would drop them.
        return dslContext.select(OPPORTUNITY_SEARCH_OCDS_RECORD.ID, OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE, OPPORTUNITY_SEARCH_OCDS_RECORD.OCID,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE, OPPORTUNITY_SEARCH_OCDS_RECORD.BUYER_NAME, OPPORTUNITY_SEARCH_OCDS_RECORD.STATUS,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.NOTICE_TYPE, OPPORTUNITY_SEARCH_OCDS_RECORD.PUBLISHED_DATE,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.SUBMISSION_DEADLINE, OPPORTUNITY_SEARCH_OCDS_RECORD.ESTIMATED_VALUE,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.CURRENCY, OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.SCORE)
                .from(OPPORTUNITY_SEARCH_OCDS_RECORD)
                .leftJoin(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER)
                .on(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.ID.eq(OPPORTUNITY_SEARCH_OCDS_RECORD.ID))
                .and(OPPORTUNITY_SEARCH_BUSINESS_ALIGNMENT_UK_TENDER.WORKSPACE_ID.eq(criteria.getWorkspaceId()))
                .where(matching(criteria))
                .orderBy(OPPORTUNITY_SEARCH_OCDS_RECORD.LATEST_RELEASE_DATE.desc().nullsLast(), OPPORTUNITY_SEARCH_OCDS_RECORD.ID)
                .limit(criteria.getPageSize()).offset(criteria.getPageNumber() * criteria.getPageSize())
                .fetchInto(OpportunitySearchOcdsCompact.class);
    }

    /**
     * Counts with the same `matching` filter but without the score join or paging, giving the
     * number of matches across all pages.
     */
    public Integer countLatestOpportunitySearch(OpportunitySearchOcdsCriteria criteria) {
        return dslContext.fetchCount(OPPORTUNITY_SEARCH_OCDS_RECORD, matching(criteria));
    }

    /** The source's records with one of the ocids; a null source or ocids filters nothing on it. */
    public List<OpportunitySearchOcdsRecord> findRecords(OcdsDataSource source, Collection<String> ocids) {
        // When both arguments are null, no filter is applied and every stored record is returned.
        return dslContext.selectFrom(OPPORTUNITY_SEARCH_OCDS_RECORD)
                .where(source == null ? DSL.noCondition() : OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE.eq(source.name()))
                .and(ocids == null ? DSL.noCondition() : OPPORTUNITY_SEARCH_OCDS_RECORD.OCID.in(ocids))
                .fetchInto(OpportunitySearchOcdsRecord.class);
    }
}
