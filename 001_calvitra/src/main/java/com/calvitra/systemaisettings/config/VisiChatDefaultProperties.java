package com.calvitra.systemaisettings.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Deployment-time defaults for the visi-chat agent.
 *
 * <p>Bound from the {@code vt.llm.visi-chat.default.*} properties. All fields are nullable.
 */
@Configuration
@ConfigurationProperties(prefix = "vt.llm.visi-chat.default")
@Data
public class VisiChatDefaultProperties {

    /**
     * Framework identifier.
     */
    private String framework;

    /**
     * LLM base URL.
     */
    private String endpoint;

    /**
     * Default model name.
     */
    private String model;

    /**
     * LLM API key.
     */
    private String apiKey;

    /**
     * Streaming flag.
     */
    private Boolean streaming;

    /** RAG sub-configuration. Individual fields nullable. */
    private Rag rag = new Rag();

    /**
     * Bound from vt.llm.visi-chat.default.rag.*. The outer field starts as an empty instance, so
     * its getters can be reached before any rag property is set.
     */
    @Data
    public static class Rag {
        /** RAG server URL. */
        private String endpoint;

        /**
         * Number of chunks to retrieve per query.
         */
        private Integer snippetCount;
    }
}
