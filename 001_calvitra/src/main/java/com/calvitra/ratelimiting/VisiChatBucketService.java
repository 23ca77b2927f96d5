/*
 * Gives each user one Bucket4j token bucket, created on the first call for that username and kept
 * in a concurrent map for the service's lifetime.
 */
package com.calvitra.ratelimiting;

import io.github.bucket4j.Bucket;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** The VISI chat rate limit: a token bucket per user, refilled each minute. */
@Service
public class VisiChatBucketService {

    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

    @Value("${vt.llm.visi-chat.requests-per-minute:20}")
    private int requestsPerMinute;

    public Bucket resolveBucket(final String username) {
        // The limit is read only when a user's bucket is first built. With the default of 20, a
        // user may burst 20 requests, and greedy refill returns tokens gradually, one every 3
        // seconds, rather than all at once after a minute.
        return buckets.computeIfAbsent(username, u -> Bucket.builder()
                .addLimit(limit -> limit.capacity(requestsPerMinute).refillGreedy(requestsPerMinute, Duration.ofMinutes(1)))
                .build());
    }
}
