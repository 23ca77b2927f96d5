/*
 * Both getters read the AI settings anew on each call through ragSettings. That yields nothing
 * when the settings are missing or RAG is disabled, and each getter then drops unusable values.
 */
package com.calvitra.rag.service;

import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/** Reads the RAG endpoint and snippet count from the AI settings of the current workspace (or the system). */
@Service
@RequiredArgsConstructor
public class RagApiSettingsService implements RagApiServiceInterface {

    private final SystemAiSettingsService systemAiSettingsService;

    @Override
    public Optional<String> getRagEndpoint() {
        // A blank endpoint is treated as unset, so callers get an empty Optional rather than a
        // blank string.
        return ragSettings().map(RagSettings::getEndpoint).filter(StringUtils::isNotBlank);
    }

    @Override
    public Optional<Integer> getRetrievalSnippetCount() {
        // Zero and negative counts fail the filter, and a null count is dropped by map; e.g. 0 or
        // -3 give empty, 5 gives 5.
        return ragSettings().map(RagSettings::getRetrievalSnippetCount).filter(count -> count > 0);
    }

    private Optional<RagSettings> ragSettings() {
        final SystemAiSettingsResolvedDto settings = systemAiSettingsService.getSystemAiSettings();
        // With RAG disabled the stored RAG settings are hidden entirely, even if they hold an
        // endpoint.
        return settings == null || !settings.isRagEnabled() ? Optional.empty() : Optional.ofNullable(settings.getRagSettings());
    }
}
