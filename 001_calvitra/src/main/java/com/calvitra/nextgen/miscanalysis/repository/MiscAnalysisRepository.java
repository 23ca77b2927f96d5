/*
 * Reads and writes misc_analysis rows one workspace at a time. Every jOOQ query goes through
 * live(), which keeps the workspace's rows whose deleted flag is null or false, and the raw SQL
 * list and summary repeat that rule with coalesce. Delete only sets the flag, so those rows stay
 * in the table but drop out of every read. Archiving is separate: archived rows still exist for
 * findById and still block duplicate names.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;

import com.calvitra.documentstore.db.tables.pojos.MiscAnalysis;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisRecord;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisSummaryDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisListDTO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Misc analyses of the workspaces; deleted ones are never returned. */
@Repository
@RequiredArgsConstructor
public class MiscAnalysisRepository {
    private final DSLContext dslContext;

    /** List columns a caller may sort by, and the column of the list query each stands for. */
    private static final Map<String, String> SORT_COLUMNS = Map.of("name", "lower(m.name)", "createdDate", "m.created_date",
            "updatedDate", "m.updated_date", "documentCount", "document_count", "lastActivityDate", "last_activity_date",
            "archivedAt", "m.archived_at");

    /**
     * Per-row subqueries count all linked documents and those of type RESEARCH or
     * PROPOSAL_WRITING, and test for a technical alignment and an outline owned by the analysis.
     * Last activity is the later of updated_date and the newest version change of any linked
     * document; PostgreSQL's greatest skips nulls, so an analysis with no document versions falls
     * back to updated_date. The single ? is the workspace id, and %s is filled with not for
     * archived rows or left empty for active ones.
     */
    private static final String LIST = "select m.*, "
            + "(select count(*) from misc_analysis_docs l where l.misc_analysis_id = m.id) as document_count, "
            + "(select count(*) from misc_analysis_docs l join nextgen_document d on d.id = l.nextgen_document_id "
            + "  where l.misc_analysis_id = m.id and d.type = 'RESEARCH') as writing_and_editing_count, "
            + "(select count(*) from misc_analysis_docs l join nextgen_document d on d.id = l.nextgen_document_id "
            + "  where l.misc_analysis_id = m.id and d.type = 'PROPOSAL_WRITING') as proposal_writing_count, "
            + "exists (select 1 from ta_analyses t where t.owner_type = 'MISC_ANALYSIS' and t.owner_id = m.id) as has_technical_alignment, "
            + "exists (select 1 from proposal_outline o where o.owner_type = 'MISC_ANALYSIS' and o.owner_id = m.id) as has_proposal_outline, "
            + "greatest(m.updated_date, (select max(v.last_modified_at) from misc_analysis_docs l "
            + "  join nextgen_document_version v on v.nextgen_document_id = l.nextgen_document_id where l.misc_analysis_id = m.id)) as last_activity_date "
            + "from misc_analysis m where m.workspace_id = ? and coalesce(m.deleted, false) = false and m.archived_at is %s null";

    /**
     * A null deleted flag counts as live, matching coalesce(m.deleted, false) in the raw SQL.
     */
    private static Condition live(int workspaceId) {
        return MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId).and(MISC_ANALYSIS.DELETED.isNull().or(MISC_ANALYSIS.DELETED.isFalse()));
    }

    /** The workspace's analysis unless it is deleted. */
    public Optional<MiscAnalysisDTO> findById(int workspaceId, int id) {
        return dslContext.selectFrom(MISC_ANALYSIS)
                .where(MISC_ANALYSIS.ID.eq(id).and(live(workspaceId)))
                .fetchOptionalInto(MiscAnalysisDTO.class);
    }

    /** Whether the workspace has the analysis (and it is not deleted). */
    public boolean exists(int workspaceId, int id) {
        return findById(workspaceId, id).isPresent();
    }

    public boolean existsByName(int workspaceId, String name) {
        // Case-insensitive and including archived analyses, so an archived name still blocks a new
        // one.
        return dslContext.fetchExists(MISC_ANALYSIS, live(workspaceId).and(MISC_ANALYSIS.NAME.equalIgnoreCase(name)));
    }

    public boolean existsByNameExcludingId(int workspaceId, String name, int id) {
        // Same check but skipping the analysis being renamed, so keeping its own name, even with
        // its case changed, passes.
        return dslContext.fetchExists(MISC_ANALYSIS, live(workspaceId).and(MISC_ANALYSIS.NAME.equalIgnoreCase(name)).and(MISC_ANALYSIS.ID.ne(id)));
    }

    /** Stores the analysis; returns its id. */
    public Integer create(MiscAnalysis miscAnalysis) {
        // Clearing the changed flag on ID keeps it out of the insert, so the database assigns the
        // id and store refreshes it into the record.
        MiscAnalysisRecord record = dslContext.newRecord(MISC_ANALYSIS, miscAnalysis);
        record.changed(MISC_ANALYSIS.ID, false);
        record.store();
        return record.getId();
    }

    public boolean update(int workspaceId, int id, String name, String description) {
        // Archived analyses can still be updated; false when no live row of the workspace has that
        // id.
        return dslContext.update(MISC_ANALYSIS).set(MISC_ANALYSIS.NAME, name).set(MISC_ANALYSIS.DESCRIPTION, description)
                .set(MISC_ANALYSIS.UPDATED_DATE, LocalDateTime.now())
                .where(MISC_ANALYSIS.ID.eq(id).and(live(workspaceId))).execute() > 0;
    }

    /** Marks the analysis deleted. */
    public boolean delete(int workspaceId, int id) {
        return dslContext.update(MISC_ANALYSIS).set(MISC_ANALYSIS.DELETED, true).set(MISC_ANALYSIS.UPDATED_DATE, LocalDateTime.now())
                .where(MISC_ANALYSIS.ID.eq(id).and(live(workspaceId))).execute() > 0;
    }

    public void archiveMiscAnalysis(int workspaceId, int id, String username) {
        // No archived_at filter, so archiving an archived analysis overwrites its time and user; a
        // missing or deleted id updates nothing and raises no error.
        dslContext.update(MISC_ANALYSIS).set(MISC_ANALYSIS.ARCHIVED_AT, LocalDateTime.now()).set(MISC_ANALYSIS.ARCHIVED_BY, username)
                .where(MISC_ANALYSIS.ID.eq(id).and(live(workspaceId))).execute();
    }

    public void unarchiveMiscAnalysis(int workspaceId, int id) {
        dslContext.update(MISC_ANALYSIS).setNull(MISC_ANALYSIS.ARCHIVED_AT).setNull(MISC_ANALYSIS.ARCHIVED_BY)
                .where(MISC_ANALYSIS.ID.eq(id).and(live(workspaceId))).execute();
    }

    /** The workspace's active analyses whose name contains searchQuery (any case), sorted by sortColumn (name otherwise). */
    public List<MiscAnalysisListDTO> findAllByWorkspaceId(int workspaceId, String sortColumn, String sortOrder, String searchQuery) {
        return list(workspaceId, false, sortColumn, sortOrder, searchQuery);
    }

    public List<MiscAnalysisListDTO> findAllByWorkspaceIdArchived(int workspaceId, String sortColumn, String sortOrder, String searchQuery) {
        return list(workspaceId, true, sortColumn, sortOrder, searchQuery);
    }

    private List<MiscAnalysisListDTO> list(int workspaceId, boolean archived, String sortColumn, String sortOrder, String searchQuery) {
        // The format runs before the search text is appended, so a % in that text never reaches
        // String.format; archived false leaves 'is  null', archived true gives 'is not null'.
        StringBuilder sql = new StringBuilder(String.format(LIST, archived ? "not" : ""));
        List<Object> args = new ArrayList<>(List.of(workspaceId));
        if (searchQuery != null && !searchQuery.isBlank()) {
            sql.append(" and m.name ilike ?");
            // Backslashes are escaped first so that the escapes added for % and _ are not doubled;
            // searching 50%_a binds %50\%\_a%, which ILIKE matches as that literal text anywhere
            // in the name.
            args.add("%" + searchQuery.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        // Only values of SORT_COLUMNS ever reach the SQL. An unknown or null column sorts by
        // lower(m.name), any order other than DESC (in any case) is ascending, and m.id breaks
        // ties: documentCount with desc gives order by document_count desc, m.id.
        sql.append(" order by ").append((sortColumn == null ? "lower(m.name)" : SORT_COLUMNS.getOrDefault(sortColumn, "lower(m.name)")))
                .append("DESC".equalsIgnoreCase(sortOrder) ? " desc" : " asc").append(", m.id");
        return dslContext.fetch(sql.toString(), args.toArray()).into(MiscAnalysisListDTO.class);
    }

    public MiscAnalysisSummaryDTO summarizeByWorkspaceId(int workspaceId) {
        // An aggregate without group by always returns one row, so fetchOne is never null and an
        // empty workspace gives 0, 0, 0; the ::int casts let the counts be read as Integer.
        return dslContext.fetchOne("select count(*)::int, (count(*) filter (where archived_at is null))::int, "
                        + "(count(*) filter (where archived_at is not null))::int from misc_analysis "
                        + "where workspace_id = ? and coalesce(deleted, false) = false", workspaceId)
                .map(r -> new MiscAnalysisSummaryDTO(r.get(0, Integer.class), r.get(1, Integer.class), r.get(2, Integer.class)));
    }

}
