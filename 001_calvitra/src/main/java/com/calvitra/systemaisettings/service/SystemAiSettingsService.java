/*
 * Contract for reading, validating, testing, saving and disabling the system AI settings, plus
 * constants shared with the base class: connection-test failure messages, the two RAG probe paths
 * and the header name that carries the RAG API key.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;

import org.springframework.stereotype.Component;

@Component
public interface SystemAiSettingsService {

    String TEST_CONNECTION_FAILED_AI = "Failed - We were unable to connect using the provided AI settings.";
    String TEST_CONNECTION_FAILED_RAG = "Failed - We were unable to connect using the provided RAG settings.";
    /**
     * The suggested base URL is appended directly after this prefix by the redirect check.
     */
    String TEST_CONNECTION_FAILED_RAG_REDIRECT = "Failed - The RAG endpoint URL responded with a redirect. Please use the canonical URL: ";

    String RAG_PING_ENDPOINT = "/actuator/health";

    /**
     * RAG probe endpoint for index listing (POST with empty array body).
     */
    String RAG_INDEXED_LIST_ENDPOINT = "/indexed/list";

    /**
     * Header name used on both RAG probes to send the configured API key.
     */
    String X_API_KEY = "x-api-key";

    SystemAiSettingsResolvedDto getSystemAiSettings();

    SystemAiSettingsResolvedDto getLLMSettings(AiFramework expectedFramework);

    void testAiSettings(SystemAiSettingsDto aiSettings);

    long saveSystemAiSettings(SystemAiSettingsDto aiSettings);

    void disableSystemAiSettings(Long id);

}
