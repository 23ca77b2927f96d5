/*
 * Forwards a lock or unlock of all of one user's watch-word-list category edit locks to
 * EditLockRepository under one fixed resource key.
 */
package com.calvitra.watchwords.service;

import com.calvitra.common.repository.EditLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Edit locks of the watch word list categories. */
@Service
@RequiredArgsConstructor
public class WatchwordListCategoriesService {

    /**
     * Differs from the key used by WatchWordListService.
     */
    static final String LOCK_RESOURCE = "watch-word-list-categories";

    private final EditLockRepository editLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }
}
