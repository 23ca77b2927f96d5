/*
 * Defines the lock check shared by all lock services. A subclass supplies how to read an item's
 * lock state, how to write a lock and how to set all locks of a user, plus a LockManager with its
 * refusal messages. updateLock reads, checks and writes, in that order.
 */
package com.calvitra.nextgen.service.locking;

import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.LockedException;

/**
 * An edit lock on one kind of item: a user may lock an item that nobody else holds, and only the
 * holder may unlock it.
 */
public abstract class LockService<E extends LockedException> {

    private final LockManager lockManager;

    protected LockService(final LockManager lockManager) {
        this.lockManager = lockManager;
    }

    @SuppressWarnings("unchecked")
    public void updateLock(final int targetId, final Integer entityId, final boolean lock, final String username,
                           final Integer workspaceId) throws E {
        // workspaceId is unboxed here and in performLockUpdate, so it must not be null.
        final LockState state = getLockState(targetId, entityId, workspaceId);
        // Refuses only when the item is locked and held by someone else. For an item locked by
        // user A, user B gets the lock or unlock message with A's name filled in. A may lock or
        // unlock it again, and an unlocked item, or one with no holder, lets anyone through.
        if (isEntityLockedByAnotherUser(state.getIsLocked(), state.getLockedBy(), username)) {
            final String message = lock ? lockManager.getLockFailureMessage() : lockManager.getUnlockFailureMessage();
            // The cast is unchecked, so the factory must build an exception of the service's E.
            throw (E) lockManager.getExceptionFactory().apply(String.format(message, state.getLockedBy()));
        }
        performLockUpdate(targetId, entityId, lock, username, workspaceId);
    }

    public boolean isEntityLockedByAnotherUser(final Boolean locked, final String lockedBy, final String username) {
        return Boolean.TRUE.equals(locked) && lockedBy != null && !lockedBy.equals(username);
    }

    protected abstract void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId);

    public abstract void updateAllLocksForUser(boolean lock, String username);

    protected abstract LockState getLockState(int targetId, Integer entityId, int workspaceId);
}
