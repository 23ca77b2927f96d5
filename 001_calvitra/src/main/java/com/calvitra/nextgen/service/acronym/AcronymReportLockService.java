/*
 * Implements the LockService hooks for acronym reports. The lock lives on the report row itself:
 * its locked flag tells whether the report is held, and updated_by names the holder. The
 * constructor gives LockService a LockManager with messages that name the holder and a
 * LockedException factory. The overrides route lock writes, per-user bulk updates and lock reads
 * to the repositories. verifyLockOwnership lets callers refuse an edit without changing the lock.
 */
package com.calvitra.nextgen.service.acronym;

import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.repository.ReportLockRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.stereotype.Service;

/** Locks acronym reports of proposals; the lock is the report row's locked flag, with updated_by as the holder. */
@Service
public class AcronymReportLockService extends LockService<LockedException> {

    /**
     * Shared by the LockManager and verifyLockOwnership so both refusals read alike; %s is filled
     * with the holder's username.
     */
    private static final String LOCK_FAILURE_MESSAGE = "Acronym report is currently being edited by %s";

    private final ReportLockRepository reportLockRepository;
    private final AcronymReportRepository acronymReportRepository;

    public AcronymReportLockService(final ReportLockRepository reportLockRepository, final AcronymReportRepository acronymReportRepository) {
        super(LockManager.builder()
                .lockFailureMessage(LOCK_FAILURE_MESSAGE)
                .unlockFailureMessage("Acronym report is locked by %s and can only be unlocked by that user")
                .exceptionFactory(LockedException::new)
                .build());
        this.reportLockRepository = reportLockRepository;
        this.acronymReportRepository = acronymReportRepository;
    }

    @Override
    public void updateAllLocksForUser(final boolean lock, final String username) {
        // Sets the lock flag on every acronym report of the user in a single repository call
        // rather than one report at a time.
        reportLockRepository.updateAllAcronymReportLocks(username, lock);
    }

    @Override
    protected void performLockUpdate(final int targetId, final Integer entityId, final boolean lock, final String username, final int workspaceId) {
        // Writes the flag and the username onto the report row, which is also the row getLockState
        // reads back.
        acronymReportRepository.updateLock(targetId, entityId, lock, username, workspaceId);
    }

    @Override
    protected LockState getLockState(final int targetId, final Integer entityId, final int workspaceId) {
        // getReport takes the entity id before the target id, the reverse of updateLock's
        // parameter order.
        final NextgenAcronymReport report = acronymReportRepository.getReport(entityId, targetId, workspaceId);
        // The report's last updater is reported as the holder, so whoever saved the report last
        // counts as owning the lock while the flag is set.
        return LockState.builder().isLocked(report.getLocked()).lockedBy(report.getUpdatedBy()).build();
    }

    /** Refuses a change to a report another user holds locked. */
    public void verifyLockOwnership(final NextgenAcronymReport report, final String username) throws LockedException {
        // Reads the lock flag and the holder straight from the report the caller already loaded,
        // so no further repository read is made.
        if (isEntityLockedByAnotherUser(report.getLocked(), report.getUpdatedBy(), username)) {
            throw new LockedException(String.format(LOCK_FAILURE_MESSAGE, report.getUpdatedBy()));
        }
    }
}
