/*
 * Resolves everything against the workspace held by ContextManagerService's current context. The
 * default dictionary comes from a workspace property. The list combines repository rows with a
 * usage check and a default flag per dictionary. Lookups by id only find dictionaries of that
 * workspace or shared ones. Edit locks go through EditLockRepository under LOCK_RESOURCE.
 */
package com.calvitra.dictionary.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.EditLockRepository;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.repository.DictionaryRepository;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.exception.dictionary.DictionaryException;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.repository.WorkspacePropertiesRepository;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.service.dictionary.model.DictionaryContent;
import com.calvitra.service.dictionary.model.DictionaryInfo;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Dictionaries of the current workspace. */
@Service
@RequiredArgsConstructor
public class DictionaryService {

    /**
     * Resource key under which dictionary edit locks are kept in EditLockRepository.
     */
    static final String LOCK_RESOURCE = "dictionary";

    private final EditLockRepository editLockRepository;
    private final WorkspacePropertiesRepository workspacePropertiesRepository;
    private final ContextManagerService contextManagerService;
    private final DictionaryRepository dictionaryRepository;

    public void updateAllLocksForUser(final String username, final boolean lock) throws DictionaryException {
        // Passes the lock flag to every dictionary lock of the user in one call.
        editLockRepository.updateAllLocksForUser(LOCK_RESOURCE, lock, username);
    }

    /** The workspace's default dictionary (setting DEFAULT_DICTIONARY), or null when none is set. */
    public Integer getDefaultDictionaryId() {
        final String value = workspacePropertiesRepository.getPropertyValue(contextManagerService.getContext().getWorkspaceId(),
                WorkspaceProperties.DEFAULT_DICTIONARY);
        // A missing or blank value gives null, and spaces are trimmed, so " 12 " gives 12. A
        // non-numeric value throws NumberFormatException.
        return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
    }

    /** The workspace's dictionaries: in use when a shredding report was made with one, default as DEFAULT_DICTIONARY says. */
    public List<DictionaryInfo> getDictionaries() {
        // The default is read once, before the stream, rather than once per dictionary.
        final Integer defaultId = getDefaultDictionaryId();
        // Each dictionary costs one usage query. Integer.equals with a null default marks no
        // dictionary as default. Example: with default 12 and dictionaries 5 and 12, only 12 is
        // marked.
        return dictionaryRepository.findDictionaries(contextManagerService.getContext().getWorkspaceId()).stream()
                .map(d -> new DictionaryInfo(d, dictionaryRepository.isUsedByShreddingReport(d.getId()), d.getId().equals(defaultId)))
                .toList();
    }

    /** The dictionary content's terms as a list (empty for no content). */
    public List<DictionaryTerm> mapDictionaryContentToDictionaryTermList(final DictionaryContent dictionaryContent) {
        // List.copyOf returns an unmodifiable copy and throws on a null term list or on null
        // elements.
        return dictionaryContent == null ? List.of() : List.copyOf(dictionaryContent.getTerms());
    }

    /** The dictionary of the current workspace; a null id or one of no dictionary there is not found. */
    public Dictionary getDictionaryById(final Integer id) throws DictionaryNotFoundException {
        // Because the lookup goes through the workspace filter, an id from another workspace is
        // reported exactly like a missing one.
        final Dictionary dictionary = id == null ? null
                : dictionaryRepository.findDictionary(contextManagerService.getContext().getWorkspaceId(), id);
        if (dictionary == null) {
            throw new DictionaryNotFoundException("Dictionary not found: " + id);
        }
        return dictionary;
    }

    /** The dictionary's terms. */
    public List<DictionaryTerm> getDictionaryTerms(final Dictionary dictionary) {
        // Only the dictionary's id is used, with no workspace check here, so the Dictionary passed
        // in needs to come from getDictionaryById.
        return dictionaryRepository.findTerms(dictionary.getId());
    }
}
