/*
 * Abstract base that holds the context manager its subclasses use to learn the current user when
 * deciding on lock changes.
 */
package com.calvitra.settings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.LockingException;

/** Base of the workspace settings that one user at a time edits under a lock. */
public abstract class SettingsService {

    protected final ContextManagerService contextManagerService;

    protected SettingsService(final ContextManagerService contextManagerService) {
        this.contextManagerService = contextManagerService;
    }

    /**
     * Whether the lock flag is to change: refused while another user holds the lock, and false when
     * it already has the wanted value.
     */
    protected boolean canUpdateLock(final boolean locked, final boolean lock, final String lockedBy) throws LockingException {
        final String username = contextManagerService.getContext().getUsername();
        // Held by another user, any lock change throws. Held by this user, asking for lock=true
        // returns false because nothing changes. A lock with no recorded holder never throws.
        if (locked && lockedBy != null && !lockedBy.equals(username)) {
            throw new LockingException("The settings are being edited by " + lockedBy);
        }
        return locked != lock;
    }
}
