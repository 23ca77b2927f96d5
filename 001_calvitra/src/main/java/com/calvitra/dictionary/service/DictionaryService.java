package com.calvitra.dictionary.service;

import com.calvitra.common.repository.EditLockRepository;
import com.calvitra.exception.dictionary.DictionaryException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Dictionaries of terms. */
@Service
@RequiredArgsConstructor
public class DictionaryService {

    static final String LOCK_RESOURCE = "dictionary";

    private final EditLockRepository editLockRepository;

    public void updateAllLocksForUser(final String username, final boolean lock) throws DictionaryException {
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }
}
