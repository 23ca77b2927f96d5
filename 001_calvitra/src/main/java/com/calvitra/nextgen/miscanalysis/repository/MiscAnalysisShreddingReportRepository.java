/*
 * Gives misc-analysis shredding reports a repository of their own. It configures one
 * EntityShreddingReports with the misc_analysis_shredding link table and the misc_analysis table,
 * then forwards every call to it unchanged. Parameter order differs from method to method, with
 * the workspace sometimes first and sometimes last, so each signature has to be matched as
 * written.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS_SHREDDING;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.repository.shredding.EntityShreddingReports;

import java.util.List;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Shredding reports of a misc analysis: those linked to it. */
@Repository
public class MiscAnalysisShreddingReportRepository {
    private final EntityShreddingReports reports;

    public MiscAnalysisShreddingReportRepository(final DSLContext dslContext) {
        // Passed in order: the link table, its analysis column, its report column, the analysis
        // table, its id column and its workspace column.
        this.reports = new EntityShreddingReports(dslContext, MISC_ANALYSIS_SHREDDING, MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID,
                MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID, MISC_ANALYSIS, MISC_ANALYSIS.ID, MISC_ANALYSIS.WORKSPACE_ID);
    }

    public List<ShredReport> fetchMiscAnalysisShredReports(Integer workspaceId, Integer miscAnalysisId) {
        return reports.fetchShredReports(workspaceId, miscAnalysisId);
    }

    /**
     * Declares ReportNotFoundException, whereas the lock service treats a null from the pojo
     * lookup below as a missing report.
     */
    public ShredReport fetchMiscAnalysisShredReport(Integer workspaceId, Integer entityId, Integer reportId) throws ReportNotFoundException {
        return reports.fetchShredReport(workspaceId, entityId, reportId);
    }

    public ShreddingReport fetchMiscAnalysisShreddingReport(Integer workspaceId, Integer entityId, Integer reportId) {
        return reports.fetchShreddingReport(workspaceId, entityId, reportId);
    }

    public void updateMiscAnalysisShreddingStatus(Integer reportId, ReportStatus status, int workspaceId) {
        reports.updateStatus(reportId, status, workspaceId);
    }

    public void updateMiscAnalysisShreddingIsByParagraph(int reportId, boolean byParagraph, int workspaceId) {
        reports.updateIsByParagraph(reportId, byParagraph, workspaceId);
    }

    public Boolean getMiscAnalysisShreddingIsByParagraph(int reportId, int workspaceId) {
        return reports.getIsByParagraph(reportId, workspaceId);
    }

    public boolean existsMiscAnalysisShreddingReportName(Integer entityId, Integer workspaceId, String name, Integer excludeReportId) {
        return reports.existsReportName(entityId, workspaceId, name, excludeReportId);
    }

    public int updateMiscAnalysisShreddingReportName(Integer entityId, Integer reportId, Integer workspaceId, String name, String updatedBy) {
        return reports.updateReportName(entityId, reportId, workspaceId, name, updatedBy);
    }

    /**
     * entityId is an Integer while reportId and workspaceId are int, so only the entity id can be
     * passed as null.
     */
    public void updateMiscAnalysisShreddingLock(int reportId, Integer entityId, boolean lock, String username, int workspaceId) {
        reports.updateLock(reportId, entityId, lock, username, workspaceId);
    }

    /**
     * Takes username before lock, the reverse of the lock service's updateAllLocksForUser, which
     * swaps them when calling.
     */
    public void updateAllMiscAnalysisShreddingLocks(String username, boolean lock) {
        reports.updateAllLocksForUser(username, lock);
    }
}
