/*
 * Holds the shredding-report queries for one kind of owning entity, set up with its link table,
 * link columns, entity table and workspace column. Nearly every query narrows SHREDDING_REPORT
 * through ofEntity, which scopes to the workspace and optionally to one entity. Reports are read
 * either as ShredReport DTOs from a fixed column list or as whole ShreddingReport rows. Writes
 * cover the status, paragraph mode, name and lock, and updated_by doubles as the lock holder.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNotFoundException;

import java.util.List;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.DSL;

/**
 * The shredding-report queries shared by the opportunity, proposal and misc-analysis repositories:
 * a report belongs to an entity through a link table, and the entity to a workspace.
 */
public final class EntityShreddingReports {

    private final DSLContext dsl;
    private final Table<?> link;
    private final Field<Integer> linkEntityId;
    private final Field<Integer> linkReportId;
    private final Table<?> entity;
    private final Field<Integer> entityId;
    private final Field<Integer> entityWorkspaceId;

    /**
     * The columns must belong to the given tables, because the queries join entityId to
     * linkEntityId and read report ids from linkReportId.
     */
    public EntityShreddingReports(final DSLContext dsl, final Table<?> link, final Field<Integer> linkEntityId,
                           final Field<Integer> linkReportId, final Table<?> entity, final Field<Integer> entityId,
                           final Field<Integer> entityWorkspaceId) {
        this.dsl = dsl;
        this.link = link;
        this.linkEntityId = linkEntityId;
        this.linkReportId = linkReportId;
        this.entity = entity;
        this.entityId = entityId;
        this.entityWorkspaceId = entityWorkspaceId;
    }

    /**
     * Adds the link that ofEntity follows, which makes the report visible to this entity's
     * queries.
     */
    public void createLink(final int id, final int reportId) {
        dsl.insertInto(link).set(linkEntityId, id).set(linkReportId, reportId).execute();
    }

    /** The reports of the entity in the workspace (a null entity id: of any entity in it). */
    public Condition ofEntity(final Integer workspaceId, final Integer id) {
        // The workspace always applies: ofEntity(3, null) covers the reports of every entity in
        // workspace 3, ofEntity(3, 12) only those of entity 12, and the result is empty if entity
        // 12 is in another workspace.
        Condition where = entityWorkspaceId.eq(workspaceId);
        if (id != null) {
            where = where.and(linkEntityId.eq(id));
        }
        // Built as an IN subquery so it can be ANDed onto selects, updates and exists checks
        // alike.
        return SHREDDING_REPORT.ID.in(DSL.select(linkReportId).from(link).join(entity).on(entityId.eq(linkEntityId)).where(where));
    }

    private static List<Field<?>> shredReportFields() {
        // ID is selected twice, the second copy aliased reportId, so fetchInto can fill a property
        // of either name.
        return List.of(SHREDDING_REPORT.ID, SHREDDING_REPORT.ID.as("reportId"), SHREDDING_REPORT.NAME, SHREDDING_REPORT.USERNAME,
                SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID, SHREDDING_REPORT.DICTIONARY_ID, SHREDDING_REPORT.ANALYSIS,
                SHREDDING_REPORT.WORD_COUNT, SHREDDING_REPORT.STATUS, SHREDDING_REPORT.IS_BY_PARAGRAPH, SHREDDING_REPORT.LOCKED,
                SHREDDING_REPORT.UPDATED_BY);
    }

    public List<ShredReport> fetchShredReports(final Integer workspaceId, final Integer id) {
        return dsl.select(shredReportFields()).from(SHREDDING_REPORT).where(ofEntity(workspaceId, id))
                .orderBy(SHREDDING_REPORT.ID).fetchInto(ShredReport.class);
    }

    public ShredReport fetchShredReport(final Integer workspaceId, final Integer id, final Integer reportId) throws ReportNotFoundException {
        final ShredReport report = dsl.select(shredReportFields()).from(SHREDDING_REPORT)
                .where(SHREDDING_REPORT.ID.eq(reportId).and(ofEntity(workspaceId, id))).fetchOneInto(ShredReport.class);
        // A null from fetchOneInto means no report matched in scope, and it is raised as an
        // exception.
        if (report == null) {
            throw new ReportNotFoundException("No shred report found for reportId: " + reportId);
        }
        return report;
    }

    /** The report row, or null when the entity of the workspace has no such report. */
    public ShreddingReport fetchShreddingReport(final Integer workspaceId, final Integer id, final Integer reportId) {
        return dsl.selectFrom(SHREDDING_REPORT).where(SHREDDING_REPORT.ID.eq(reportId).and(ofEntity(workspaceId, id)))
                .fetchOneInto(ShreddingReport.class);
    }

    public void updateStatus(final Integer reportId, final ReportStatus status, final int workspaceId) {
        // Scoped to the workspace but not to one entity; status must not be null, because its name
        // is what gets stored.
        dsl.update(SHREDDING_REPORT).set(SHREDDING_REPORT.STATUS, status.name())
                .where(SHREDDING_REPORT.ID.eq(reportId).and(ofEntity(workspaceId, null))).execute();
    }

    public void updateIsByParagraph(final int reportId, final boolean byParagraph, final int workspaceId) {
        dsl.update(SHREDDING_REPORT).set(SHREDDING_REPORT.IS_BY_PARAGRAPH, byParagraph)
                .where(SHREDDING_REPORT.ID.eq(reportId).and(ofEntity(workspaceId, null))).execute();
    }

    public Boolean getIsByParagraph(final int reportId, final int workspaceId) {
        // Null when the report is outside the workspace or the column itself is null.
        return dsl.select(SHREDDING_REPORT.IS_BY_PARAGRAPH).from(SHREDDING_REPORT)
                .where(SHREDDING_REPORT.ID.eq(reportId).and(ofEntity(workspaceId, null))).fetchOne(SHREDDING_REPORT.IS_BY_PARAGRAPH);
    }

    public boolean existsReportName(final Integer id, final Integer workspaceId, final String name, final Integer excludeReportId) {
        Condition where = SHREDDING_REPORT.NAME.eq(name).and(ofEntity(workspaceId, id));
        if (excludeReportId != null) {
            where = where.and(SHREDDING_REPORT.ID.ne(excludeReportId));
        }
        return dsl.fetchExists(SHREDDING_REPORT, where);
    }

    public int updateReportName(final Integer id, final Integer reportId, final Integer workspaceId, final String name, final String updatedBy) {
        // While the report is locked, updated_by keeps the holder; if userA holds it and userB
        // renames it, updated_by stays userA. Returns 0 when the report is out of scope.
        return dsl.update(SHREDDING_REPORT).set(SHREDDING_REPORT.NAME, name).set(SHREDDING_REPORT.UPDATED_BY,
                        DSL.when(SHREDDING_REPORT.LOCKED.isTrue(), SHREDDING_REPORT.UPDATED_BY).otherwise(updatedBy))
                .where(SHREDDING_REPORT.ID.eq(reportId).and(ofEntity(workspaceId, id))).execute();
    }

    /** Sets the report's lock flag with the user as its holder. */
    public void updateLock(final int reportId, final Integer id, final boolean lock, final String username, final int workspaceId) {
        dsl.update(SHREDDING_REPORT).set(SHREDDING_REPORT.LOCKED, lock).set(SHREDDING_REPORT.UPDATED_BY, username)
                .where(SHREDDING_REPORT.ID.eq(reportId).and(ofEntity(workspaceId, id))).execute();
    }

    /** Sets the lock flag of every linked report the user holds. */
    public void updateAllLocksForUser(final String username, final boolean lock) {
        // Limited to reports in this link table but not to a workspace; updated_by is left
        // unchanged.
        dsl.update(SHREDDING_REPORT).set(SHREDDING_REPORT.LOCKED, lock)
                .where(SHREDDING_REPORT.UPDATED_BY.eq(username).and(SHREDDING_REPORT.ID.in(DSL.select(linkReportId).from(link))))
                .execute();
    }
}
