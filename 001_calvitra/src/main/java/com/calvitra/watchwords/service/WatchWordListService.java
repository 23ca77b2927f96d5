/*
 * Forwards a lock or unlock of all of one user's watch-word-list edit locks to EditLockRepository
 * under one fixed resource key.
 */
package com.calvitra.watchwords.service;

import com.calvitra.common.repository.EditLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Edit locks of the watch word lists. */
@Service
@RequiredArgsConstructor
public class WatchWordListService {

    /**
     * Differs from the key used by the categories service.
     */
    static final String LOCK_RESOURCE = "watch-word-lists";

    private final EditLockRepository editLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }
}
