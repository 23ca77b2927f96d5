/*
 * Helpers shared by the per-source alignment score tables: one writes or clears a single
 * opportunity's score row, the other lists a workspace's opportunity ids narrowed by an extra
 * condition. The private constructor keeps the class static-only.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;

import java.util.List;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Table;
import org.jooq.TableField;

/** Storing one alignment score per opportunity in one of the opportunity_business_alignment_* tables. */
final class OpportunityBusinessAlignmentScores {
    private OpportunityBusinessAlignmentScores() {
    }

    /** Writes the score, or removes the stored one when there is none. */
    static <R extends Record> void save(DSLContext dsl, Table<R> table, TableField<R, Integer> opportunityId,
                                        TableField<R, Integer> score, int id, Integer value) {
        if (value == null) {
            // A null value removes the row instead of storing null, so a reader that finds no row
            // sees no score.
            dsl.deleteFrom(table).where(opportunityId.eq(id)).execute();
        } else {
            // onConflict targets the opportunity id column, so saving twice for the same id
            // overwrites the score in the existing row instead of adding one.
            dsl.insertInto(table, opportunityId, score).values(id, value)
                    .onConflict(opportunityId).doUpdate().set(score, value).execute();
        }
    }

    /** Ids of the workspace's opportunities that match the condition. */
    static List<Integer> opportunityIds(DSLContext dsl, int workspaceId, Condition condition) {
        // The caller's condition is ANDed with the workspace filter, so it can only narrow the
        // result within that workspace.
        return dsl.select(OPPORTUNITY.ID).from(OPPORTUNITY)
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId).and(condition)).fetchInto(Integer.class);
    }
}
