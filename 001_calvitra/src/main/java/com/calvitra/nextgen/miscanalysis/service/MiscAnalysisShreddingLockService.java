/*
 * Plugs misc-analysis shredding reports into the shared LockService by overriding its hooks.
 * performLockUpdate and updateAllLocksForUser write through the report repository, and
 * getLockState reads the report row back. The LockManager built in the constructor holds the
 * failure messages and creates LockedException for refusals.
 */
package com.calvitra.nextgen.miscanalysis.service;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisShreddingReportRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/** Locks shredding reports of misc analyses; the lock is the report row's locked flag, with updated_by as the holder. */
@Service
public class MiscAnalysisShreddingLockService extends LockService<LockedException> {

    private final MiscAnalysisShreddingReportRepository reportRepository;

    public MiscAnalysisShreddingLockService(MiscAnalysisShreddingReportRepository reportRepository) {
        // Each message keeps one %s placeholder; exceptionFactory supplies LockedException
        // instances through its constructor reference.
        super(LockManager.builder()
                .lockFailureMessage("Shred report is currently being edited by %s")
                .unlockFailureMessage("Shred report is locked by %s and can only be unlocked by that user")
                .exceptionFactory(LockedException::new)
                .build());
        this.reportRepository = reportRepository;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        reportRepository.updateMiscAnalysisShreddingLock(targetId, entityId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(final boolean lock, final String username) {
        // The repository takes username first, so the two arguments are swapped here.
        reportRepository.updateAllMiscAnalysisShreddingLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        // Arguments are reordered to workspace, entity, report. A null row becomes a 404
        // OpportunityApiException, and the holder reported is updated_by, which is whoever last
        // updated the report row.
        ShreddingReport report = reportRepository.fetchMiscAnalysisShreddingReport(workspaceId, entityId, targetId);
        if (report == null) {
            throw new OpportunityApiException("Shred report not found: " + targetId, HttpStatus.NOT_FOUND);
        }
        return LockState.builder().isLocked(report.getLocked()).lockedBy(report.getUpdatedBy()).build();
    }
}
