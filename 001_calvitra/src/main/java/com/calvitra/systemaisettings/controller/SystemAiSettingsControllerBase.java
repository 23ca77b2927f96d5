/*
 * Shared bodies for the AI settings endpoints: each method calls SystemAiSettingsService once and
 * wraps the result in a 200 response, leaving routes and request binding to subclasses. No method
 * catches anything, so a failure thrown by the service becomes the HTTP response through Spring's
 * handling of ResponseStatusException.
 */
package com.calvitra.systemaisettings.controller;

import com.calvitra.systemaisettings.dto.SaveAiSettingsResponse;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import org.springframework.http.ResponseEntity;

/**
 * Read, test, save and disable of the system AI settings. Failures leave the service as
 * ResponseStatusException (400 for a failed test, 409 for a section managed by configuration).
 */
public abstract class SystemAiSettingsControllerBase {

    static final String TEST_CONNECTION_SUCCEEDED = "Success - The provided settings connected.";
    static final String SETTINGS_DISABLED = "AI settings disabled.";

    private final SystemAiSettingsService systemAiSettingsService;

    protected SystemAiSettingsControllerBase(SystemAiSettingsService systemAiSettingsService) {
        this.systemAiSettingsService = systemAiSettingsService;
    }

    protected ResponseEntity<SystemAiSettingsResolvedDto> fetchSystemAiSettings() {
        return ResponseEntity.ok(systemAiSettingsService.getSystemAiSettings());
    }

    protected ResponseEntity<String> performTestAiSettings(SystemAiSettingsDto aiSettings) {
        // The success text is returned only if testAiSettings returns normally; a failed test
        // throws, and this line is never reached.
        systemAiSettingsService.testAiSettings(aiSettings);
        return ResponseEntity.ok(TEST_CONNECTION_SUCCEEDED);
    }

    protected ResponseEntity<SaveAiSettingsResponse> persistAiSettings(SystemAiSettingsDto aiSettings) {
        // The service returns the saved row's id, which is wrapped so the client gets a JSON
        // object rather than a bare number.
        return ResponseEntity.ok(new SaveAiSettingsResponse(systemAiSettingsService.saveSystemAiSettings(aiSettings)));
    }

    protected ResponseEntity<String> performDisableAiSettings(Long id) {
        // The id is passed on as given, including null.
        systemAiSettingsService.disableSystemAiSettings(id);
        return ResponseEntity.ok(SETTINGS_DISABLED);
    }
}
