/*
 * Forwards a user's lock change to the shared edit-lock repository under the discovery-ignore-list
 * key, with no checks of its own.
 */
package com.calvitra.settings.service;

import com.calvitra.common.repository.EditLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Edit locks of the discovery ignore list. */
@Service
@RequiredArgsConstructor
public class DiscoveryIgnoreListService {

    /**
     * The resource key; each settings service passes its own key to the same repository.
     */
    static final String LOCK_RESOURCE = "discovery-ignore-list";

    private final EditLockRepository editLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }
}
