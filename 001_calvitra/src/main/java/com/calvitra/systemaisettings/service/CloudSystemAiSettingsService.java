package com.calvitra.systemaisettings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.entity.Context;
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
import org.springframework.stereotype.Service;

/**
 * Cloud-specific implementation of SystemAiSettingsService.
 * 
 * <p>This service resolves system AI settings either from the database or from
 * configuration-defined defaults.</p>
 */
@Slf4j
@Service
@Conditional(CloudModeCondition.class)
@RequiredArgsConstructor
public class CloudSystemAiSettingsService extends SystemAiSettingsServiceBase implements SystemAiSettingsService {

    private final SystemAiSettingsRepository repository;
    private final ContextManagerService contextManagerService;
    private final VisiChatConfigLockService configLock;

    /**
     * Empty by default, so endpoint-less providers such as Bedrock can use the default framework
     * without extra configuration.
     */
    @Value("${vt.llm.visi-chat.default.endpoint:}")
    private String visiChatDefaultEndpoint;

    @Value("${vt.llm.visi-chat.default.model:global.anthropic.claude-sonnet-4-6}")
    private String visiChatDefaultModel;

    @Value("${vt.llm.visi-chat.default.framework:BEDROCK}")
    private String visiChatDefaultFramework;

    @Value("${vt.llm.visi-chat.default.streaming:true}")
    private Boolean visiChatDefaultStreaming;

    @Value("${vt.llm.visi-chat.default.rag.endpoint:http://rag-service.test.example}")
    private String visiChatDefaultRagEndpoint;

    @Value("${vt.llm.visi-chat.default.rag.snippet-count:75}")
    private Integer defaultRetrievalSnippetCount;

    /**
     * {@inheritDoc}
     *
     * <p>Cloud implementation resolves AI settings from the database and/or
     * configuration depending on which sections are managed by config (locked).</p>
     *
     * <ul>
     *   <li><b>GenAI locked</b> - framework/settings/streaming come from config and
     *       enabled is forced on; {@code genAiManagedByConfig=true} is set.</li>
     *   <li><b>RAG locked</b> - when RAG is enabled in the DB, the RAG settings come
     *       from config; {@code ragManagedByConfig=true} is set and the editable
     *       sharingEnabled flag preserved from DB.</li>
     *   <li><b>Neither locked</b> - DB-only path.</li>
     * </ul>
     */
    @Override
    public SystemAiSettingsResolvedDto getSystemAiSettings() {
        Context context = contextManagerService.getContext();
        // Fails fast rather than querying with no workspace.
        if (context == null) {
            throw new IllegalStateException("Context is not initialized, unable to fetch system AI settings.");
        }

        final boolean genAiLocked = configLock.isGenAiManagedByConfig();
        final boolean ragLocked = configLock.isRagManagedByConfig();

        // Always fetch the DB row to obtain editable fields (e.g. sharingEnabled).
        // If none exists yet, null is returned.
        SystemAiSettingsResolvedDto fromDb = repository.findEnabledResolved(context.getWorkspaceId()).orElse(null);

        // Neither section is locked, so the DB row is returned as stored (possibly null) with only
        // the snippet count stamped on.
        if (!genAiLocked && !ragLocked) {
            if (fromDb != null) {
                fromDb.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
            }
            return fromDb;
        }

        // No DB row yet - nothing to merge
        if (fromDb == null) {
            return null;
        }

        // Start with config-sourced values; fill locked sections from config, editable
        // fields from DB, then inject shared sampling param + locked flags.
        SystemAiSettingsResolvedDto fromConfig = configLock.buildResolved(defaultRetrievalSnippetCount);
        return mergeLockedSections(fromConfig, fromDb, genAiLocked, ragLocked);
    }

    @Override
    public SystemAiSettingsResolvedDto getLLMSettings(AiFramework framework) {
        // The requested framework is only validated. The returned settings always use the
        // configured default framework, endpoint and model.
        validateLLMFramework(framework, visiChatDefaultFramework);

        SystemAiSettingsResolvedDto llmProviderSettings = new SystemAiSettingsResolvedDto();
        // valueOf is case-sensitive and throws IllegalArgumentException if the property is not an
        // exact AiFramework constant name.
        llmProviderSettings.setFramework(AiFramework.valueOf(visiChatDefaultFramework));
        llmProviderSettings.setSettings(SettingsDeserializationFactory.deserialize(AiFramework.valueOf(visiChatDefaultFramework), SettingsDeserializationFactory.buildSettings(visiChatDefaultEndpoint, visiChatDefaultModel)));
        llmProviderSettings.setStreaming(visiChatDefaultStreaming);
        return llmProviderSettings;
    }

    @Override
    public void disableSystemAiSettings(Long id) {
        // A null id is a no-op.
        if (id == null) { return; }
        repository.removeSettings(id);
    }

    @Override
    public void testAiSettings(final SystemAiSettingsDto aiSettings) {
        if (aiSettings.isEnabled()) { testSystemAiSettings(aiSettings); }
        if (aiSettings.isRagEnabled()) { testSystemRagSettings(aiSettings.getRagSettings()); }
    }

    @Override
    public long saveSystemAiSettings(final SystemAiSettingsDto aiSettings) {
        final String updatedBy = contextManagerService.getContext().getUsername();
        final Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Overwrites the client-supplied framework, settings, streaming and RAG values before
        // saving. From the input, only the enabled flags and sharingEnabled survive.
        applyDefaults(aiSettings);
        return repository.saveOrUpdate(aiSettings, updatedBy, workspaceId);
    }

    protected void applyDefaults(final SystemAiSettingsDto aiSettings) {
        // The framework is forced even when GenAI is disabled, so stored rows always carry the
        // configured framework.
        aiSettings.setFramework(AiFramework.valueOf(visiChatDefaultFramework));
        if (aiSettings.isEnabled()) {
            aiSettings.setSettings(SettingsDeserializationFactory.buildSettings(visiChatDefaultEndpoint, visiChatDefaultModel));
            aiSettings.setStreaming(visiChatDefaultStreaming);
        } else {
            // A disabled row stores empty settings rather than null.
            aiSettings.setSettings(SettingsDeserializationFactory.buildEmpty());
        }

        if (aiSettings.isRagEnabled()) {
            final RagSettings ragSettings = new RagSettings();
            ragSettings.setEndpoint(visiChatDefaultRagEndpoint);
            ragSettings.setRetrievalSnippetCount(defaultRetrievalSnippetCount);
            // Sharing defaults to false when the client sent no RAG settings.
            ragSettings.setSharingEnabled(sharingEnabled(aiSettings));
            aiSettings.setRagSettings(ragSettings);
        } else {
            // Disabling RAG drops the sharing flag as well.
            aiSettings.setRagSettings(null);
        }
    }

    private boolean sharingEnabled(final SystemAiSettingsDto aiSettings) {
        boolean sharingEnabled = false;
        if (aiSettings.getRagSettings() != null) {
            sharingEnabled = aiSettings.getRagSettings().isSharingEnabled();
        }

        return sharingEnabled;
    }

    private boolean sharingEnabledFromDb(final SystemAiSettingsResolvedDto fromDb) {
        return fromDb != null && fromDb.getRagSettings() != null && fromDb.getRagSettings().isSharingEnabled();
    }

    /**
     * Overlays locked sections from {@code fromConfig} onto {@code fromDb} and sets the
     * corresponding locked flags.
     *
     * <p>When GenAI is locked, framework, settings and streaming come from config and
     * enabled is forced on.</p>
     * <p>When RAG is locked and RAG is enabled in the DB, the RAG settings come from config.
     * sharingEnabled is preserved from DB so it remains editable by the admin.</p>
     */
    private SystemAiSettingsResolvedDto mergeLockedSections(
            final SystemAiSettingsResolvedDto fromConfig,
            final SystemAiSettingsResolvedDto fromDb,
            final boolean genAiLocked,
            final boolean ragLocked) {

        // Not a copy. fromDb is mutated in place and returned.
        final SystemAiSettingsResolvedDto result = fromDb;

        if (genAiLocked) {
            result.setFramework(fromConfig.getFramework());
            result.setEnabled(true); // a config-managed GenAI section is always enabled
            result.setSettings(fromConfig.getSettings());
            result.setStreaming(fromConfig.isStreaming());
            result.setGenAiManagedByConfig(true);
        }

        if (ragLocked) {
            // If RAG is disabled in the DB, the DB's RAG settings are kept, but the section is
            // still marked config-managed.
            if (result.isRagEnabled() && fromConfig.getRagSettings() != null) {
                final RagSettings ragFromConfig = fromConfig.getRagSettings();
                // Sets sharing on the RagSettings instance from fromConfig, then moves that
                // instance into the result.
                ragFromConfig.setSharingEnabled(sharingEnabledFromDb(result));
                result.setRagSettings(ragFromConfig);
            }
            result.setRagManagedByConfig(true);
        }

        // Every non-null result of getSystemAiSettings carries the configured snippet count.
        result.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
        return result;
    }

}
