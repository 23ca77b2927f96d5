/*
 * Drives the system AI settings endpoints as a mock system admin. Endpoints come from the
 * inherited openAiEndpoint and freePort. One test saves settings, reads them back, then disables
 * them by id, after which the read returns an empty body. Another sends one body that connects and
 * one pointing at an unused port, which must fail with the service's reason. A third reads the
 * analysis LLM description.
 */
package com.calvitra.systemaisettings.controller;

import static com.calvitra.systemaisettings.service.SystemAiSettingsService.TEST_CONNECTION_FAILED_AI;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.calvitra.LlmStandIn;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser(username = "admin", roles = "SYSTEM_ADMIN")
class SystemAiSettingsControllerTest extends LlmStandIn {

    @Autowired
    private MockMvc mvc;

    private ResultActions postJson(String path, String body) throws Exception {
        return mvc.perform(post(path).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * The framework and endpoint are substituted raw into the JSON text, so they must not contain
     * quotes. The snippet count is sent as 0 so the read-back can show how the server handles it.
     */
    private static String settings(String framework, String endpoint) {
        return """
                {"enabled":true,"framework":"%s","settings":{"endpoint":"%s","model":"gpt-4o","apiKey":"k"},"streaming":true,
                 "ragEnabled":true,"ragSettings":{"endpoint":"http://127.0.0.1:8091/rag","retrievalSnippetCount":0}}"""
                .formatted(framework, endpoint);
    }

    @Test
    void savesReadsAndDisablesTheSettings() throws Exception {
        String saved = postJson("/genAiSettings/ai/save", settings("OPENAI", openAiEndpoint()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Number is used instead of int because JsonPath may return an Integer or a Long for the
        // id.
        Number id = JsonPath.read(saved, "$.id");

        // The snippet count of 0 that was sent comes back as 15, so a zero count is replaced with
        // that value when saved.
        mvc.perform(get("/genAiSettings/ai"))
                .andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.framework").value("OPENAI"))
                .andExpect(jsonPath("$.settings.endpoint").value(openAiEndpoint()))
                .andExpect(jsonPath("$.streaming").value(true))
                .andExpect(jsonPath("$.ragSettings.retrievalSnippetCount").value(15));

        // After disabling by id, the read still answers 200 but with an empty body, meaning no
        // active settings remain.
        mvc.perform(delete("/genAiSettings/ai/disable").param("id", id.toString()).with(csrf())).andExpect(status().isOk());
        mvc.perform(get("/genAiSettings/ai")).andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    void testsTheSettingsAgainstTheProvider() throws Exception {
        // RAG is switched off, and an OPENAI body pointing at the inherited endpoint passes the
        // connection test with 200.
        String openAi = settings("OPENAI", openAiEndpoint()).replace("\"ragEnabled\":true", "\"ragEnabled\":false");
        postJson("/genAiSettings/ai/test", openAi).andExpect(status().isOk());

        // An AZURE_OPENAI body points at an https address on a port from freePort. The failed
        // connection comes back as 400 carrying TEST_CONNECTION_FAILED_AI as the status reason.
        String deadAzure = settings("AZURE_OPENAI", "https://127.0.0.1:" + freePort() + "/llm")
                .replace("\"ragEnabled\":true", "\"ragEnabled\":false");
        postJson("/genAiSettings/ai/test", deadAzure)
                .andExpect(status().isBadRequest())
                .andExpect(status().reason(TEST_CONNECTION_FAILED_AI));
    }

    @Test
    void describesTheAnalysisLlmWithItsLiveHealth() throws Exception {
        // Nothing is posted in this test, yet the analysis LLM must report both enabled and
        // configured, with AZURE_OPENAI and gpt-4o.
        mvc.perform(get("/genAiSettings/analysis-llm"))
                .andExpect(jsonPath("$.enabled").value(true))
                .andExpect(jsonPath("$.configured").value(true))
                .andExpect(jsonPath("$.framework").value("AZURE_OPENAI"))
                .andExpect(jsonPath("$.model").value("gpt-4o"));
    }
}
