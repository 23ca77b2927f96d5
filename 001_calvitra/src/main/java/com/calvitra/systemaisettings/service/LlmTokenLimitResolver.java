/*
 * Chooses the maximum output-token count for one LLM call: a stored value for the exact (provider,
 * model, flow) triple when one exists, otherwise the caller's configured fallback. Its only state
 * is the repository, so every call is an independent lookup with nothing cached.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.repository.LlmFlowSettingRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Resolves the effective output-token limit for a given (provider, model, flow)
 * triple.
 *
 * Resolution is a straight DB lookup. The config fallback applies when provider
 * or model is missing, or when no stored setting matches the (provider, model, flow)
 * combination.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LlmTokenLimitResolver {

    /**
     * Flow keys that callers pass as flowName; the repository lookup is keyed on this exact
     * string, so an unknown flow simply yields the fallback.
     */
    public static final String FLOW_VISI_CHAT = "visi-chat";
    public static final String FLOW_PROPOSAL_OUTLINE = "proposal-outline";
    public static final String FLOW_WRITING_REPHRASE = "writing-rephrase";
    public static final String FLOW_WRITING_SIMPLIFY = "writing-simplify";

    private final LlmFlowSettingRepository flowSettingRepository;

    /**
     * Returns the per-model override if a row exists for (provider, model, flow), else
     * {@code configFallback}. {@code flowName} should be one of the {@code FLOW_*} constants.
     */
    public int resolveMaxOutputTokens(String provider, String model, String flowName, int configFallback) {
        // A blank provider or model skips the lookup entirely, e.g. ("", "m", flow, 4096) returns
        // 4096 without touching the repository.
        if (provider == null || provider.isBlank() || model == null || model.isBlank()) {
            return configFallback;
        }
        Optional<Integer> tuned = flowSettingRepository.findMaxOutputTokens(provider, model, flowName);
        if (tuned.isEmpty()) {
            return configFallback;
        }

        // Logs only when the stored value differs, e.g. fallback 4096 and stored 8192 logs "4096
        // -> 8192"; a stored value equal to the fallback is returned silently.
        int effective = tuned.get();
        if (effective != configFallback) {
            log.debug("Flow '{}' on (provider={}, model={}) max-output-tokens resolved {} -> {}",
                    flowName, provider, model, configFallback, effective);
        }

        return effective;
    }

}
