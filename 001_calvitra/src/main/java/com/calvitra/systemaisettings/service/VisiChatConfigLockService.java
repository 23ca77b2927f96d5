/*
 * Derives two independent locks from bound configuration properties: the GenAI section is locked
 * when a framework is configured, the RAG section when a RAG endpoint is configured. After
 * construction, validate parses the framework and checks the fields that framework needs, so a bad
 * configuration stops startup. buildResolved turns the same properties into a settings DTO for
 * whichever sections are locked, which the on-premise service then merges with database values.
 * The flags are recomputed on every call rather than cached.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.config.VisiChatDefaultProperties;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Exposes Visi Chat GenAI/RAG connection settings sourced from application
 * configuration ({@code vt.llm.visi-chat.*}).
 *
 * <p>When {@link VisiChatDefaultProperties#getFramework()} is set, the GenAI section
 * is treated as configuration-managed and write attempts are rejected by
 * {@link OnPremiseSystemAiSettingsService}. When the RAG endpoint is set, the RAG
 * section is treated the same way. The two flags are independent.
 *
 * <p>At startup, when {@code vt.llm.visi-chat.default.framework} is set, the fields
 * required by that framework are validated; missing values fail fast with a message
 * naming the property.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiChatConfigLockService {

    /**
     * Sole source of every lock decision and every value placed in built settings.
     */
    private final VisiChatDefaultProperties properties;

    @PostConstruct
    void validate() {
        // Only the GenAI section has required fields; the RAG branch just logs the endpoint, since
        // its being set is already the lock condition.
        if (isGenAiManagedByConfig()) {
            // An unknown name throws IllegalStateException here, which fails bean creation and so
            // stops application startup.
            AiFramework framework = parseFramework(properties.getFramework());
            requireFieldsForFramework(framework);
            log.info("Visi Chat GenAI connection is managed by configuration (framework={}); " +
                    "connection details come from config and override the DB. " +
                    "On-prem forces the feature on and read-only; cloud keeps the per-workspace on/off user-controlled.",
                    framework);
        }
        if (isRagManagedByConfig()) {
            log.info("Visi Chat RAG connection is managed by configuration (endpoint={}); " +
                    "connection details come from config and override the DB. " +
                    "On-prem forces RAG on and read-only; cloud keeps the per-workspace on/off user-controlled.",
                    properties.getRag().getEndpoint());
        }
    }

    public boolean isGenAiManagedByConfig() {
        // A whitespace-only framework counts as unset, so it neither locks GenAI nor triggers
        // validation.
        return properties.getFramework() != null && !properties.getFramework().isBlank();
    }

    public boolean isRagManagedByConfig() {
        // Null-checked at each level: no RAG block, a null endpoint or a blank endpoint all leave
        // RAG unlocked.
        return properties.getRag() != null
                && properties.getRag().getEndpoint() != null
                && !properties.getRag().getEndpoint().isBlank();
    }

    /** Builds a resolved DTO from configuration only. Pure: no DB access, no logging. */
    public SystemAiSettingsResolvedDto buildResolved(int defaultSnippetCount) {
        SystemAiSettingsResolvedDto resolved = new SystemAiSettingsResolvedDto();
        // Unlocked sections stay unset on the DTO; the on-premise merge fills them from the
        // database.
        if (isGenAiManagedByConfig()) {
            AiFramework framework = parseFramework(properties.getFramework());
            resolved.setFramework(framework);
            resolved.setEnabled(true);
            // A null streaming property means streaming off.
            resolved.setStreaming(Boolean.TRUE.equals(properties.getStreaming()));
            resolved.setSettings(buildSettingsForFramework(framework));
            resolved.setGenAiManagedByConfig(true);
        }
        if (isRagManagedByConfig()) {
            resolved.setRagEnabled(true);
            RagSettings rag = new RagSettings();
            rag.setEndpoint(properties.getRag().getEndpoint());
            // A configured snippet count wins over the passed default, e.g. 8 configured gives 8,
            // while none gives the default (15 unless configured otherwise in the on-premise
            // service).
            int count = properties.getRag().getSnippetCount() != null
                    ? properties.getRag().getSnippetCount()
                    : defaultSnippetCount;
            rag.setRetrievalSnippetCount(count);
            resolved.setRagSettings(rag);
            resolved.setRagManagedByConfig(true);
        }
        resolved.setDefaultRetrievalSnippetCount(defaultSnippetCount);
        return resolved;
    }

    private AiSettings buildSettingsForFramework(AiFramework framework) {
        // Switch expression over AiFramework with no default, so it must cover every enum constant
        // and a new constant breaks compilation here; each case copies only the fields its
        // settings class takes, e.g. BEDROCK sets only the model.
        return switch (framework) {
            case OLLAMA -> {
                OllamaSettings s = new OllamaSettings();
                s.setEndpoint(properties.getEndpoint());
                s.setModel(properties.getModel());
                yield s;
            }
            case OPENAI -> {
                OpenAiSettings s = new OpenAiSettings();
                s.setEndpoint(properties.getEndpoint());
                s.setModel(properties.getModel());
                s.setApiKey(properties.getApiKey());
                yield s;
            }
            case AZURE_OPENAI -> {
                AzureSettings s = new AzureSettings();
                s.setEndpoint(properties.getEndpoint());
                s.setModel(properties.getModel());
                s.setApiKey(properties.getApiKey());
                yield s;
            }
            case BEDROCK -> {
                BedrockSettings s = new BedrockSettings();
                s.setModel(properties.getModel());
                yield s;
            }
        };
    }

    private void requireFieldsForFramework(AiFramework framework) {
        // Checks the same fields that buildSettingsForFramework copies, except OPENAI, whose
        // endpoint is copied but not required.
        switch (framework) {
            case OLLAMA -> {
                requireSet("vt.llm.visi-chat.default.endpoint", properties.getEndpoint());
                requireSet("vt.llm.visi-chat.default.model", properties.getModel());
            }
            case OPENAI -> {
                requireSet("vt.llm.visi-chat.default.model", properties.getModel());
                requireSet("vt.llm.visi-chat.default.api-key", properties.getApiKey());
            }
            case AZURE_OPENAI -> {
                requireSet("vt.llm.visi-chat.default.endpoint", properties.getEndpoint());
                requireSet("vt.llm.visi-chat.default.model", properties.getModel());
                requireSet("vt.llm.visi-chat.default.api-key", properties.getApiKey());
            }
            case BEDROCK -> {
                requireSet("vt.llm.visi-chat.default.model", properties.getModel());
            }
        }
    }

    private static AiFramework parseFramework(String value) {
        try {
            // Trimmed and upper-cased first, so " openai " parses as OPENAI; both callers check
            // isGenAiManagedByConfig first, so value is never null here.
            return AiFramework.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("vt.llm.visi-chat.default.framework='" + value +
                    "' is invalid. Allowed: OLLAMA, OPENAI, AZURE_OPENAI, BEDROCK");
        }
    }

    private static void requireSet(String propertyName, String value) {
        // Blank counts as missing; the message names the property so the startup failure points at
        // the setting to add.
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(propertyName + " must be configured when " +
                    "vt.llm.visi-chat.default.framework is set");
        }
    }
}
