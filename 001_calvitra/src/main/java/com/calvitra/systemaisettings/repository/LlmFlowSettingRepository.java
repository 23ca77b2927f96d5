/*
 * Reads with jOOQ the stored output-token limit for one provider, model and flow triple. Callers
 * get an empty Optional when no row matches and must supply their own default.
 */
package com.calvitra.systemaisettings.repository;

import static com.calvitra.documentstore.db.Tables.LLM_FLOW_SETTINGS;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Output-token limits tuned per (provider, model, flow). */
@Repository
@RequiredArgsConstructor
public class LlmFlowSettingRepository {

    private final DSLContext dsl;

    public Optional<Integer> findMaxOutputTokens(String provider, String model, String flow) {
        // All three columns must match; if more than one row matches, jOOQ's fetchOptional throws
        // instead of picking one.
        return dsl.select(LLM_FLOW_SETTINGS.MAX_OUTPUT_TOKENS)
                .from(LLM_FLOW_SETTINGS)
                .where(LLM_FLOW_SETTINGS.PROVIDER.eq(provider))
                .and(LLM_FLOW_SETTINGS.MODEL.eq(model))
                .and(LLM_FLOW_SETTINGS.FLOW.eq(flow))
                .fetchOptional(LLM_FLOW_SETTINGS.MAX_OUTPUT_TOKENS);
    }
}
