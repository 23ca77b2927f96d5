/*
 * Forwards a user's lock changes to the shared edit-lock repository, always under the fixed
 * resource key prompt-categories; the lock flag and username pass through unchanged.
 */
package com.calvitra.prompts.service;

import com.calvitra.common.repository.EditLockRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Edit locks of the prompt categories. */
@Service
@RequiredArgsConstructor
public class PromptCategoriesLockService {

    static final String LOCK_RESOURCE = "prompt-categories";

    private final EditLockRepository editLockRepository;

    public void updateAllLocksForUser(final boolean lock, final String username) {
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }
}
