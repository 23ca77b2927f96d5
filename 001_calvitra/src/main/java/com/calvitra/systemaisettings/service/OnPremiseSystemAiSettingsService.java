/*
 * Serves the system-wide AI and RAG settings in on-premise mode by combining the enabled database
 * row with any sections that application configuration locks. Reads go through
 * getSystemAiSettings, which asks configLock for two independent flags, then takes each locked
 * section from configuration and the rest from the database. Save and disable are refused with
 * HTTP 409 while either section is locked; otherwise they write through the repository under the
 * current user's name. Connection tests come from the base class and persist nothing.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.factory.SettingsDeserializationFactory;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.repository.SystemAiSettingsRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@Service
@RequiredArgsConstructor
@Conditional(OnPremiseModeCondition.class)
public class OnPremiseSystemAiSettingsService extends SystemAiSettingsServiceBase implements SystemAiSettingsService {

    /**
     * Bodies of the 409 raised by rejectIfManagedByConfig; the GenAI check runs first, so when
     * both sections are locked only the GenAI message is ever returned.
     */
    static final String GEN_AI_MANAGED_BY_CONFIG_MESSAGE =
            "Generative AI settings are managed by application configuration and cannot be modified from the UI.";
    static final String RAG_MANAGED_BY_CONFIG_MESSAGE =
            "RAG settings are managed by application configuration and cannot be modified from the UI.";

    private final SystemAiSettingsRepository repository;
    private final ContextManagerService contextManagerService;
    private final VisiChatConfigLockService configLock;

    /**
     * Defaults to 15; it is copied onto every resolved DTO and fills in a missing or non-positive
     * RAG snippet count on save.
     */
    @Value("${vt.llm.visi-chat.default.rag.snippet-count:15}")
    private Integer defaultRetrievalSnippetCount;

    @Override
    public SystemAiSettingsResolvedDto getSystemAiSettings() {
        boolean genAiLocked = configLock.isGenAiManagedByConfig();
        boolean ragLocked = configLock.isRagManagedByConfig();

        // Nothing locked: the DB row is returned as is, or null when no enabled row exists, with
        // only the default snippet count added.
        if (!genAiLocked && !ragLocked) {
            SystemAiSettingsResolvedDto result = repository.findEnabledResolved().orElse(null);
            if (result != null) {
                result.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
            }
            return result;
        }

        // At least one section is config-managed: build those sections from
        // application config; for any non-locked section pull the values from
        // the DB so unrelated configuration stays visible.
        SystemAiSettingsResolvedDto fromConfig = configLock.buildResolved(defaultRetrievalSnippetCount);
        // Both sections locked, so the database is not read at all.
        if (genAiLocked && ragLocked) {
            return fromConfig;
        }

        // Exactly one section is locked here, so the database supplies the other; a missing row
        // leaves the config-only DTO.
        SystemAiSettingsResolvedDto fromDb = repository.findEnabledResolved().orElse(null);
        return mergeLockedSections(fromConfig, fromDb, genAiLocked, ragLocked);
    }

    @Override
    public SystemAiSettingsResolvedDto getLLMSettings(AiFramework framework) {
        SystemAiSettingsResolvedDto settings = getSystemAiSettings();
        // A null result passes null as the framework, which validateLLMFramework rejects with
        // IllegalStateException, so callers get an exception rather than null settings.
        validateLLMFramework(framework, settings == null ? null : settings.getFramework().name());
        return settings;
    }

    @Override
    public void testAiSettings(SystemAiSettingsDto aiSettings) {
        // Each section is tested only when its own flag is on; a DTO with both flags off returns
        // without testing anything.
        if (aiSettings.isEnabled()) {
            testSystemAiSettings(aiSettings);
        }
        if (aiSettings.isRagEnabled()) {
            testSystemRagSettings(aiSettings.getRagSettings());
        }
    }

    @Override
    public long saveSystemAiSettings(SystemAiSettingsDto aiSettings) {
        // Runs before any other step, and refuses the save when either section is locked, even if
        // the request only edits the other section.
        rejectIfManagedByConfig();
        // Called only to check that the payload deserialises for the chosen framework; the result
        // is discarded, and if it throws nothing is saved.
        SettingsDeserializationFactory.deserialize(aiSettings.getFramework(), aiSettings.getSettings());
        applyRagDefaults(aiSettings);
        String updatedBy = contextManagerService.getContext().getUsername();
        return repository.saveOrUpdate(aiSettings, updatedBy);
    }

    @Override
    public void disableSystemAiSettings(Long id) {
        rejectIfManagedByConfig();
        // The lock check comes first, so a null id is still refused while config-managed;
        // otherwise null is a no-op.
        if (id == null) {
            return;
        }
        repository.removeSettings(id);
    }

    private void rejectIfManagedByConfig() {
        if (configLock.isGenAiManagedByConfig()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, GEN_AI_MANAGED_BY_CONFIG_MESSAGE);
        }
        if (configLock.isRagManagedByConfig()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, RAG_MANAGED_BY_CONFIG_MESSAGE);
        }
    }

    /**
     * Builds the response when only some sections are config-managed. Sections that
     * are config-managed are taken from {@code fromConfig}; everything else is read
     * from {@code fromDb}.
     */
    private SystemAiSettingsResolvedDto mergeLockedSections(SystemAiSettingsResolvedDto fromConfig,
                                                            SystemAiSettingsResolvedDto fromDb,
                                                            boolean genAiLocked,
                                                            boolean ragLocked) {
        // No database row: the config-only DTO is returned, with the unlocked section left unset.
        if (fromDb == null) {
            return fromConfig;
        }
        // Locked sections overwrite the database values in place and are forced on, e.g. a row
        // with enabled=false still reports enabled=true while GenAI is config-managed.
        if (genAiLocked) {
            fromDb.setFramework(fromConfig.getFramework());
            fromDb.setEnabled(true);
            fromDb.setSettings(fromConfig.getSettings());
            fromDb.setStreaming(fromConfig.isStreaming());
            fromDb.setGenAiManagedByConfig(true);
        }
        if (ragLocked) {
            fromDb.setRagEnabled(true);
            fromDb.setRagSettings(fromConfig.getRagSettings());
            fromDb.setRagManagedByConfig(true);
        }
        fromDb.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
        return fromDb;
    }

    /**
     * Only adjusts RAG settings when RAG is enabled; a missing block is created, and a count of 0
     * or less becomes the default, e.g. 0 becomes 15 with the stock value while 7 is kept.
     */
    private void applyRagDefaults(SystemAiSettingsDto aiSettings) {
        if (!aiSettings.isRagEnabled()) {
            return;
        }
        if (aiSettings.getRagSettings() == null) {
            RagSettings ragSettings = new RagSettings();
            ragSettings.setRetrievalSnippetCount(defaultRetrievalSnippetCount);
            aiSettings.setRagSettings(ragSettings);
        } else if (aiSettings.getRagSettings().getRetrievalSnippetCount() <= 0) {
            aiSettings.getRagSettings().setRetrievalSnippetCount(defaultRetrievalSnippetCount);
        }
    }
}
