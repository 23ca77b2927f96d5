/*
 * Adapts the shared LockService to proposal shredding reports. The constructor gives the
 * LockManager its two message formats and builds LockedException through a constructor reference.
 * The three overrides are the storage hooks: one reads a report's lock state, one writes the lock
 * of one report, and one sets every such lock of one user at once. Single-report lookups and
 * writes are scoped by target id, entity id and workspace id.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.repository.ReportLockRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/** Locks shredding reports of proposals; the lock is the report row's locked flag, with updated_by as the holder. */
@Service
public class ProposalShreddingLockService extends LockService<LockedException> {

    private final ProposalShreddingReportRepository reportRepository;
    private final ReportLockRepository reportLockRepository;

    public ProposalShreddingLockService(ProposalShreddingReportRepository reportRepository, ReportLockRepository reportLockRepository) {
        // Both messages are format strings with one %s slot.
        super(LockManager.builder()
                .lockFailureMessage("Shred report is currently being edited by %s")
                .unlockFailureMessage("Shred report is locked by %s and can only be unlocked by that user")
                .exceptionFactory(LockedException::new)
                .build());
        this.reportRepository = reportRepository;
        this.reportLockRepository = reportLockRepository;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        // Writes the flag and the user for one report inside the given workspace and entity. Both
        // the row and its update are handled by the repository.
        reportRepository.updateProposalShreddingLock(targetId, entityId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(final boolean lock, final String username) {
        // The repository takes the username first and the flag second, which is the reverse of
        // this method's parameter order.
        reportLockRepository.updateAllProposalShreddingReportLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        ShreddingReport report = reportRepository.fetchProposalShreddingReport(workspaceId, entityId, targetId);
        // A missing report fails with 404 rather than reading as unlocked, so no lock check can
        // pass for a report id that does not exist.
        if (report == null) {
            throw new OpportunityApiException("Shred report not found: " + targetId, HttpStatus.NOT_FOUND);
        }
        // isLocked takes the stored locked value exactly as the row holds it.
        return LockState.builder().isLocked(report.getLocked()).lockedBy(report.getUpdatedBy()).build();
    }
}
