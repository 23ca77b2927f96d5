package com.calvitra.dictionary.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.repository.WorkspacePropertiesRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Dictionaries of the current workspace. */
@Service
@RequiredArgsConstructor
public class DictionaryService {

    private final WorkspacePropertiesRepository workspacePropertiesRepository;
    private final ContextManagerService contextManagerService;

    /** The workspace's default dictionary (setting DEFAULT_DICTIONARY), or null when none is set. */
    public Integer getDefaultDictionaryId() {
        final String value = workspacePropertiesRepository.getPropertyValue(contextManagerService.getContext().getWorkspaceId(),
                WorkspaceProperties.DEFAULT_DICTIONARY);
        return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
    }
}
