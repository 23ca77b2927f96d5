/*
 * Passes a user's lock or unlock of every dictionary-types edit lock to the edit-lock repository,
 * always under the fixed resource key.
 */
package com.calvitra.dictionary.service;

import com.calvitra.common.repository.EditLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Edit locks of the dictionary types. */
@Service
@RequiredArgsConstructor
public class DictionaryTypesService {

    /**
     * Package-visible, so other classes of this package can name the same lock resource.
     */
    static final String LOCK_RESOURCE = "dictionary-types";

    private final EditLockRepository editLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }
}
