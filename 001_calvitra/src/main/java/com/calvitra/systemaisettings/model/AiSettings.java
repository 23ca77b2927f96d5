/*
 * Common face of the framework settings classes, plus one shared connectivity check that
 * implementations can delegate to. The check builds a resolved settings object, asks
 * ChatModelFactory for a model and makes one real call, turning any failure into a 400.
 */
package com.calvitra.systemaisettings.model;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.utils.ApplicationContextUtils;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/** Connection settings of one AI framework. */
public interface AiSettings {

    String getModel();

    /**
     * Sends one short prompt to the provider with these settings.
     *
     * @throws ResponseStatusException 400 with {@link SystemAiSettingsService#TEST_CONNECTION_FAILED_AI}
     *                                 when the provider cannot be reached or refuses the call
     */
    void testSettings();

    static void testConnection(AiFramework framework, AiSettings settings) {
        // Only framework and settings are set; the factory gets nothing else.
        SystemAiSettingsResolvedDto resolved = new SystemAiSettingsResolvedDto();
        resolved.setFramework(framework);
        resolved.setSettings(settings);
        try {
            // Fetched from the application context because this static method cannot receive an
            // injected bean.
            ChatModelFactory factory = ApplicationContextUtils.getApplicationContext().getBean(ChatModelFactory.class);
            // The reply text is ignored; returning without an exception counts as success.
            ChatClient.create(factory.createChatModel(resolved)).prompt().user("ping").call().content();
        } catch (Exception e) {
            // Any exception, including a missing bean, ends in the same 400 with the cause
            // attached.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, SystemAiSettingsService.TEST_CONNECTION_FAILED_AI, e);
        }
    }
}
