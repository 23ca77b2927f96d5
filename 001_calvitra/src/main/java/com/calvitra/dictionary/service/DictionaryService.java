package com.calvitra.dictionary.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.EditLockRepository;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.exception.dictionary.DictionaryException;
import com.calvitra.repository.WorkspacePropertiesRepository;
import com.calvitra.service.dictionary.model.DictionaryContent;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Dictionaries of the current workspace. */
@Service
@RequiredArgsConstructor
public class DictionaryService {

    static final String LOCK_RESOURCE = "dictionary";

    private final EditLockRepository editLockRepository;
    private final WorkspacePropertiesRepository workspacePropertiesRepository;
    private final ContextManagerService contextManagerService;

    public void updateAllLocksForUser(final String username, final boolean lock) throws DictionaryException {
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }

    /** The workspace's default dictionary (setting DEFAULT_DICTIONARY), or null when none is set. */
    public Integer getDefaultDictionaryId() {
        final String value = workspacePropertiesRepository.getPropertyValue(contextManagerService.getContext().getWorkspaceId(),
                WorkspaceProperties.DEFAULT_DICTIONARY);
        return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
    }

    /** The dictionary content's terms as a list (empty for no content). */
    public List<DictionaryTerm> mapDictionaryContentToDictionaryTermList(final DictionaryContent dictionaryContent) {
        return dictionaryContent == null ? List.of() : List.copyOf(dictionaryContent.getTerms());
    }
}
