/*
 * Binds LockService to the compare reports of opportunities. Single-report lock reads and writes
 * go to AmendmentRepository's opportunity-report calls, and per-user bulk changes go to
 * ReportLockRepository. The constructor gives LockService a LockManager whose messages name the
 * holder through %s and which raises ReportLockedException when a lock is refused.
 */
package com.calvitra.nextgen.service.amendment;

import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.ReportLockRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.stereotype.Service;

/** Locks compare reports of opportunitys. */
@Service
public class AmendmentOpportunityLockService extends LockService<ReportLockedException> {

    private final ReportLockRepository reportLockRepository;
    private final AmendmentRepository amendmentRepository;

    public AmendmentOpportunityLockService(final ReportLockRepository reportLockRepository, final AmendmentRepository amendmentRepository) {
        super(LockManager.builder()
                .lockFailureMessage("The report is locked by %s.")
                .unlockFailureMessage("The report is locked by %s and cannot be unlocked.")
                .exceptionFactory(ReportLockedException::new)
                .build());
        this.reportLockRepository = reportLockRepository;
        this.amendmentRepository = amendmentRepository;
    }

    @Override
    protected void performLockUpdate(final int targetId, final Integer entityId, final boolean lock, final String username, final int workspaceId) {
        // The repository takes the workspace before the lock flag and username, unlike this hook's
        // parameter order.
        amendmentRepository.updateOpportunityReportLock(targetId, entityId, workspaceId, lock, username);
    }

    @Override
    public void updateAllLocksForUser(final boolean lock, final String username) {
        // Applies the flag to every opportunity compare report of the user in a single call.
        reportLockRepository.updateAllOpportunityCompareReportLocks(username, lock);
    }

    @Override
    protected LockState getLockState(final int targetId, final Integer entityId, final int workspaceId) {
        // The repository builds the LockState itself, unlike the acronym lock, which derives it
        // from the report row.
        return amendmentRepository.getOpportunityReportLock(targetId, entityId, workspaceId);
    }
}
