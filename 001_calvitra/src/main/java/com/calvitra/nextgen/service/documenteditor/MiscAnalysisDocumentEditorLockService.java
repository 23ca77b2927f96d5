/*
 * Enforces single-user edit locks on misc-analysis documents through LockService, using the
 * NextgenDocument row as lock store. updateLock reads the row's locked flag and holder through
 * getLockState. It refuses with a DocumentLockedException when someone else holds the lock;
 * otherwise performLockUpdate writes the lock with the misc-analysis-specific repository update.
 * updateAllLocksForUser sets or clears the flag on all of a user's misc-analysis documents in one
 * call, with no holder check.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Locks misc-analysis documents. Lock state lives on the NextgenDocument row: the locked flag, with
 * updatedBy read as the holder.
 */
@Service
public class MiscAnalysisDocumentEditorLockService extends LockService<DocumentLockedException> {

    /**
     * LockService fills the one %s with the holder that getLockState returns, which is the row's
     * updatedBy.
     */
    private static final String DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE = "Document is currently being edited by %s";
    private static final String DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE = "Document is locked by %s and can only be unlocked by that user";

    private final NextgenDocumentRepository nextgenDocumentRepository;

    @Autowired
    public MiscAnalysisDocumentEditorLockService(NextgenDocumentRepository nextgenDocumentRepository) {
        super(LockManager.builder()
                .lockFailureMessage(DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE)
                .unlockFailureMessage(DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE)
                .exceptionFactory(DocumentLockedException::new)
                .build());
        this.nextgenDocumentRepository = nextgenDocumentRepository;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        nextgenDocumentRepository.updateMiscAnalysisDocumentLock(targetId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        nextgenDocumentRepository.updateAllMiscAnalysisDocumentLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        NextgenDocument document = nextgenDocumentRepository.findByIdAndWorkspace(targetId, workspaceId);
        return LockState.builder()
                .isLocked(document.getLocked())
                .lockedBy(document.getUpdatedBy())
                .build();
    }
}
