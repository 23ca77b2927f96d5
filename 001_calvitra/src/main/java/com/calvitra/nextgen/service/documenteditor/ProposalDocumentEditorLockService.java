/*
 * Provides document locking for proposal documents on top of the generic LockService. The
 * constructor configures a LockManager with lock and unlock failure message templates and a
 * DocumentLockedException factory. The overrides supply the storage side: single-document lock
 * updates and bulk per-user updates go to proposal-specific repository methods. Current lock state
 * is read from the document's locked flag and updatedBy column.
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

@Service
public class ProposalDocumentEditorLockService extends LockService<DocumentLockedException> {

    private static final String DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE = "Document is currently being edited by %s";
    private static final String DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE = "Document is locked by %s and can only be unlocked by that user";

    private final NextgenDocumentRepository nextgenDocumentRepository;

    @Autowired
    public ProposalDocumentEditorLockService(NextgenDocumentRepository nextgenDocumentRepository) {
        super(LockManager.builder()
                .lockFailureMessage(DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE)
                .unlockFailureMessage(DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE)
                .exceptionFactory(DocumentLockedException::new)
                .build());
        this.nextgenDocumentRepository = nextgenDocumentRepository;
    }

    /**
     * entityId is not used here. The update is keyed by document id and workspace id only.
     */
    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        nextgenDocumentRepository.updateProposalDocumentLock(targetId, lock, username, workspaceId);
    }

    /**
     * Changes the lock flag on all proposal documents for this username through one repository
     * call, without a workspace filter.
     */
    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        nextgenDocumentRepository.updateAllProposalDocumentLocks(username, lock);
    }

    /**
     * The lock holder is reported as the document's updatedBy user, and the locked flag is passed
     * through as stored, including a null value.
     */
    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        NextgenDocument document = nextgenDocumentRepository.findByIdAndWorkspace(targetId,workspaceId);
        return LockState.builder()
                .isLocked(document.getLocked())
                .lockedBy(document.getUpdatedBy())
                .build();
    }
}
