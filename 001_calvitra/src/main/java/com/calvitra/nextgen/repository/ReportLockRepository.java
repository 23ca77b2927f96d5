/*
 * Sets or clears, in bulk, the lock flag on every report a user holds, with one method per report
 * kind and owner kind. Compare and shredding reports go through updateAll, which limits the update
 * to reports that have a matching row in the given link table. Acronym reports are matched on the
 * holder alone. The holder column is only read here, never written.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.ACRONYM_REPORT;
import static com.calvitra.documentstore.db.Tables.COMPARE_REPORT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_AMENDMENT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_AMENDMENT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Lock flags of the reports made from nextgen documents (compare, shredding and acronym reports),
 * which hold their lock on the report row: locked, with updated_by as the holder. Compare reports
 * are linked to their opportunity or proposal (opportunity_amendment, proposal_amendment).
 */
@Repository
@RequiredArgsConstructor
public class ReportLockRepository {

    private final DSLContext dsl;

    /**
     * Compare reports are matched on their own id against OPPORTUNITY_AMENDMENT.COMPARE_REPORT_ID,
     * so only reports reached through an opportunity amendment change.
     */
    public void updateAllOpportunityCompareReportLocks(final String username, final boolean lock) {
        updateAll(COMPARE_REPORT, COMPARE_REPORT.LOCKED, COMPARE_REPORT.UPDATED_BY, COMPARE_REPORT.ID,
                OPPORTUNITY_AMENDMENT, OPPORTUNITY_AMENDMENT.COMPARE_REPORT_ID, username, lock);
    }

    public void updateAllProposalCompareReportLocks(final String username, final boolean lock) {
        updateAll(COMPARE_REPORT, COMPARE_REPORT.LOCKED, COMPARE_REPORT.UPDATED_BY, COMPARE_REPORT.ID,
                PROPOSAL_AMENDMENT, PROPOSAL_AMENDMENT.COMPARE_REPORT_ID, username, lock);
    }

    /**
     * Shredding reports are matched on their document, so only those whose document is linked to
     * some opportunity change.
     */
    public void updateAllOpportunityShreddingReportLocks(final String username, final boolean lock) {
        updateAll(SHREDDING_REPORT, SHREDDING_REPORT.LOCKED, SHREDDING_REPORT.UPDATED_BY, SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID,
                OPPORTUNITY_DOCS, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID, username, lock);
    }

    public void updateAllProposalShreddingReportLocks(final String username, final boolean lock) {
        updateAll(SHREDDING_REPORT, SHREDDING_REPORT.LOCKED, SHREDDING_REPORT.UPDATED_BY, SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID,
                PROPOSAL_DOCS, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID, username, lock);
    }

    public void updateAllAcronymReportLocks(final String username, final boolean lock) {
        // There is no link filter here: every acronym report the user holds changes, whatever it
        // belongs to.
        dsl.update(ACRONYM_REPORT).set(ACRONYM_REPORT.LOCKED, lock).where(ACRONYM_REPORT.UPDATED_BY.eq(username)).execute();
    }

    /** Sets the lock flag of the user's reports whose document is linked through linkTable. */
    private <R extends org.jooq.Record> void updateAll(final Table<R> reports, final TableField<R, Boolean> locked,
                                                      final TableField<R, String> holder, final Field<Integer> document,
                                                      final Table<?> linkTable, final Field<Integer> linkedDocument,
                                                      final String username, final boolean lock) {
        // The EXISTS subquery is correlated through document, so it is tested for each report row;
        // an empty link table, or a user who holds nothing, changes no rows. Example: lock false
        // for user u on proposal shredding reports clears LOCKED on u's shredding reports whose
        // document appears in PROPOSAL_DOCS.
        dsl.update(reports)
                .set(locked, lock)
                .where(holder.eq(username).and(DSL.exists(DSL.selectOne().from(linkTable).where(linkedDocument.eq(document)))))
                .execute();
    }
}
