/*
 * Serves the AI-settings REST endpoints under /genAiSettings. The get, test, save and disable
 * endpoints pass their request straight to the inherited base-class methods, which are built on
 * the settings service handed to the superclass constructor. The analysis-llm endpoint joins two
 * sources: the configuration described by the provider resolver and a live availability check from
 * the health service.
 */
package com.calvitra.systemaisettings.controller;

import com.calvitra.llmhealth.LlmHealthService;
import com.calvitra.systemaisettings.dto.AnalysisLlmInfoDto;
import com.calvitra.systemaisettings.dto.SaveAiSettingsResponse;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/genAiSettings")
@Slf4j
public class SystemAiSettingsController extends SystemAiSettingsControllerBase {

    /**
     * Supplies both the configuration snapshot and the framework value that the health check
     * needs.
     */
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    private final LlmHealthService llmHealthService;

    public SystemAiSettingsController(
        SystemAiSettingsService systemAiSettingsService,
        ConfiguredLlmProviderResolver configuredLlmProviderResolver,
        LlmHealthService llmHealthService) {
        super(systemAiSettingsService);
        this.configuredLlmProviderResolver = configuredLlmProviderResolver;
        this.llmHealthService = llmHealthService;
    }

    @GetMapping("/ai")
    public ResponseEntity<SystemAiSettingsResolvedDto> getSystemAiSettings() {
        return super.fetchSystemAiSettings();
    }

    @PostMapping("/ai/test")
    public ResponseEntity<String> testAiSettings(@RequestBody SystemAiSettingsDto aiSettings) {
        return super.performTestAiSettings(aiSettings);
    }

    @PostMapping("/ai/save")
    public ResponseEntity<SaveAiSettingsResponse> saveAiSettings(@RequestBody SystemAiSettingsDto aiSettings) {
        return super.persistAiSettings(aiSettings);
    }

    @DeleteMapping("/ai/disable")
    public ResponseEntity<String> disableAiSettings(@RequestParam(required = false) Long id) {
        // The id parameter is optional, so a request without it reaches the base method with null.
        return super.performDisableAiSettings(id);
    }

    @GetMapping("/analysis-llm")
    public ResponseEntity<AnalysisLlmInfoDto> getAnalysisLlmInfo() {
        AnalysisLlmInfoDto info = configuredLlmProviderResolver.describe();
        // This value goes to the health check unchanged, null included.
        AiFramework framework = configuredLlmProviderResolver.getFrameworkOrNull();
        // The availability comes from a health check made on each request, not from stored
        // configuration.
        boolean enabled = llmHealthService.checkHealth(framework).available();
        // toBuilder copies the resolver's snapshot and replaces only the enabled flag, so the
        // other fields stay as the resolver reported them.
        return ResponseEntity.ok(info.toBuilder().enabled(enabled).build());
    }

}
