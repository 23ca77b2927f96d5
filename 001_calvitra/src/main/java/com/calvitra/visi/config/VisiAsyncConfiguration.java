/*
 * Defines the visiTaskExecutor pool with a fixed number of threads (vt.llm.visi-chat.threads,
 * default 16), since core and maximum size are equal. It queues up to 500 waiting tasks and
 * rejects tasks beyond that. Its threads are named visi-1, visi-2 and so on.
 */
package com.calvitra.visi.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/** The executor of VisiAsyncService's @Async("visiTaskExecutor") methods: chat pipelines and LLM calls. */
@Configuration
public class VisiAsyncConfiguration {

    @Bean(name = "visiTaskExecutor")
    public ThreadPoolTaskExecutor visiTaskExecutor(@Value("${vt.llm.visi-chat.threads:16}") final int threads) {
        final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(threads);
        executor.setMaxPoolSize(threads);
        executor.setQueueCapacity(500);
        executor.setThreadNamePrefix("visi-");
        executor.initialize();
        return executor;
    }
}
