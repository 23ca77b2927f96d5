/*
 * Checks, as a system administrator through MockMvc, how the AI settings behave when application
 * properties set the RAG endpoint and the analysis LLM endpoint. Saving or disabling the locked
 * RAG section is refused with 409, and its read view still reports the section as config-managed
 * with the endpoint from the properties. The analysis LLM view reports the section as configured
 * but not enabled. The second test also calls LlmHealthService directly with a null argument and
 * expects an unavailable status with a fixed message.
 */
package com.calvitra.systemaisettings.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.llmhealth.LlmHealthService;
import com.calvitra.llmhealth.LlmHealthStatus;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/** RAG managed by configuration, and an analysis LLM that does not answer. */
@SpringBootTest(properties = {
        "vt.llm.visi-chat.default.rag.endpoint=http://127.0.0.1:8091/rag",
        "vt.llm.analysis.azure-openai.endpoint=https://127.0.0.1:9/llm"})
@AutoConfigureMockMvc
@WithMockUser(username = "admin", roles = "SYSTEM_ADMIN")
class SystemAiSettingsLockedTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private LlmHealthService llmHealthService;

    @Test
    void refusesChangesToALockedSection() throws Exception {
        // The body only toggles flags, yet the save is refused, because the locked section rejects
        // any change. The exact reason text is asserted because it is the message the UI receives.
        mvc.perform(post("/genAiSettings/ai/save").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"enabled\":false,\"ragEnabled\":true}"))
                .andExpect(status().isConflict())
                .andExpect(status().reason("RAG settings are managed by application configuration and cannot be modified from the UI."));
        mvc.perform(delete("/genAiSettings/ai/disable").param("id", "1").with(csrf())).andExpect(status().isConflict());

        // This read comes after both refused writes, so seeing the endpoint from the properties
        // shows that neither request altered the stored section.
        mvc.perform(get("/genAiSettings/ai"))
                .andExpect(jsonPath("$.ragManagedByConfig").value(true))
                .andExpect(jsonPath("$.ragSettings.endpoint").value("http://127.0.0.1:8091/rag"));
    }

    @Test
    void reportsTheAnalysisLlmDown() throws Exception {
        // The two flags are reported separately: setting the endpoint property makes the section
        // configured, yet it is still reported as not enabled.
        mvc.perform(get("/genAiSettings/analysis-llm"))
                .andExpect(jsonPath("$.enabled").value(false))
                .andExpect(jsonPath("$.configured").value(true));

        // A null argument gives the unconfigured result, matched by its exact message, even though
        // an analysis endpoint is set in the properties above.
        LlmHealthStatus none = llmHealthService.checkHealth(null);
        assertThat(none.available()).isFalse();
        assertThat(none.message()).isEqualTo("No AI provider configured");
    }
}
