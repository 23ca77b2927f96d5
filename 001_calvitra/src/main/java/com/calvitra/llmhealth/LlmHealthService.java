/*
 * Reports whether the chat-model provider answers, and keeps one status per framework for 30
 * seconds. checkHealth() looks up the configured framework and passes it to the overload. The
 * overload returns a fresh cached entry without locking. Otherwise it takes one lock shared by all
 * frameworks, checks the cache again, and sends a tiny prompt through a ChatClient built from the
 * resolved settings. Success and any exception both produce a status that is cached, so a failing
 * provider is not pinged again until its entry ages out.
 */
package com.calvitra.llmhealth;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.stereotype.Service;

/**
 * Checks LLM provider availability with caching and thread-safe concurrency control.
 * Returns cached status within the TTL window (30 seconds), or performs a lightweight
 * ChatModel ping (maxTokens=5, temperature=0.0) to verify connectivity.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class LlmHealthService {

    /**
     * A status is reused while its age is strictly below this: one checked 29 s ago is returned,
     * one checked exactly 30 s ago triggers a new ping.
     */
    private static final Duration CACHE_TTL = Duration.ofSeconds(30);
    private static final int HEALTH_CHECK_MAX_TOKENS = 5;
    private static final String PING_MESSAGE = "ping";
    private static final String PING_SYSTEM_PROMPT = "Respond with OK";
    private static final String NO_PROVIDER_MESSAGE = "No AI provider configured";
    private static final String UNAVAILABLE_MESSAGE = "LLM service is temporarily unavailable";

    private final ChatModelFactory chatModelFactory;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final SystemAiSettingsService systemAiSettingsService;

    /**
     * Keyed by framework, so a status stored for one provider is never returned for another; each
     * value is replaced whole by put.
     */
    private final Map<AiFramework, LlmHealthStatus> statusCache = new ConcurrentHashMap<>();
    /**
     * A single lock for every framework, and executePing runs only while holding it, so at most
     * one ping is in flight even across different providers.
     */
    private final ReentrantLock pingLock = new ReentrantLock();

    /**
     * Check LLM health for the currently configured provider.
     *
     * @return cached or fresh LlmHealthStatus
     */
    public LlmHealthStatus checkHealth() {
        return checkHealth(providerResolver.getFramework());
    }

    /**
     * Check LLM health for the specified provider.
     *
     * @param framework the provider to check, or null if no provider is configured
     * @return cached or fresh LlmHealthStatus
     */
    public LlmHealthStatus checkHealth(AiFramework framework) {
        // The no-provider result is built on each call and never cached, and its provider field is
        // null.
        if (framework == null) {
            log.debug("No LLM provider configured");
            return new LlmHealthStatus(false, null, Instant.now(), NO_PROVIDER_MESSAGE);
        }

        LlmHealthStatus cached = statusCache.get(framework);
        if (isFresh(cached)) {
            log.debug("Returning cached LLM health status for {}: available={}",
                    framework, cached.available());
            return cached;
        }

        pingLock.lock();
        try {
            // Checked again under the lock: threads that queued behind a running ping find its new
            // entry here and return it instead of pinging a second time.
            cached = statusCache.get(framework);
            if (isFresh(cached)) {
                return cached;
            }
            return executePing(framework);
        } finally {
            pingLock.unlock();
        }
    }

    private boolean isFresh(LlmHealthStatus status) {
        return status != null
                && Duration.between(status.checkedAt(), Instant.now())
                        .compareTo(CACHE_TTL) < 0;
    }

    private LlmHealthStatus executePing(AiFramework framework) {
        try {
            SystemAiSettingsResolvedDto settings = resolveSettings(framework);
            ChatModel chatModel = chatModelFactory.createChatModel(settings);
            ChatClient chatClient = ChatClient.create(chatModel);

            // The reply text is discarded; only whether the call completes without throwing
            // decides availability, and temperature 0.0 with 5 tokens keeps the request small.
            chatClient.prompt()
                    .system(PING_SYSTEM_PROMPT)
                    .user(PING_MESSAGE)
                    .options(providerResolver.buildChatOptions(0.0, HEALTH_CHECK_MAX_TOKENS))
                    .call()
                    .content();

            LlmHealthStatus status = new LlmHealthStatus(true, framework.name(), Instant.now(), null);
            statusCache.put(framework, status);
            log.info("LLM health check passed: provider={}", framework.name());
            return status;
        } catch (Exception e) {
            LlmHealthStatus status = new LlmHealthStatus(
                    false, framework.name(), Instant.now(), UNAVAILABLE_MESSAGE);
            statusCache.put(framework, status);
            log.warn("LLM health check failed: {}", e.getMessage());
            return status;
        }
    }

    private SystemAiSettingsResolvedDto resolveSettings(AiFramework framework) {
        // The resolver's settings are used when they describe the requested framework; otherwise
        // the stored system settings are used, and they are not compared with the framework here.
        SystemAiSettingsResolvedDto configured = providerResolver.resolve();
        if (configured.getFramework() == framework) {
            return configured;
        }
        return systemAiSettingsService.getSystemAiSettings();
    }

    /**
     * Forces the cache entries to expire. For testing only.
     */
    void expireCacheForTesting() {
        // Sets checkedAt to the TTL plus one second ago so isFresh is false, while available,
        // provider and message are kept.
        statusCache.replaceAll((framework, status) -> new LlmHealthStatus(
                status.available(), status.provider(),
                Instant.now().minus(CACHE_TTL).minusSeconds(1),
                status.message()));
    }
}
