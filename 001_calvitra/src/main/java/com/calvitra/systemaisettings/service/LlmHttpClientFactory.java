package com.calvitra.systemaisettings.service;

import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.calvitra.systemaisettings.config.LlmHttpPoolProperties;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;

/**
 * Pooled HTTP client factory for LLM provider connections.
 *
 * <p>Each connection pool is sized to {@code maxConnections} and configured with
 * {@code maxLifeTime} / {@code maxIdleTime} so that idle or long-lived connections
 * are recycled. The values come from {@link LlmHttpPoolProperties}.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LlmHttpClientFactory {

        private final LlmHttpPoolProperties props;

        /**
         * Creates a Spring WebClient.Builder with a dedicated pooled
         * reactor-netty HttpClient for the given provider.
         *
         * @param providerName short label used in the connection pool name
         * @return a preconfigured WebClient.Builder
         */
        public WebClient.Builder webClientBuilder(final String providerName) {
                // A new pool is built on every call. Two ChatModels for the same provider get
                // separate pools with the same name, and this class never disposes them.
                final ConnectionProvider provider = ConnectionProvider.builder("llm-" + providerName)
                                .maxConnections(props.getMaxConnections())
                                .maxIdleTime(props.getMaxIdleTime())
                                .maxLifeTime(props.getMaxLifeTime())
                                .evictInBackground(props.getEvictInBackground())
                                .pendingAcquireTimeout(props.getPendingAcquireTimeout())
                                .build();

                final HttpClient httpClient = HttpClient.create(provider)
                                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS,
                                                (int) props.getConnectTimeout().toMillis())
                                .responseTimeout(props.getResponseTimeout())
                                .doOnConnected(conn -> conn
                                                .addHandlerLast(new ReadTimeoutHandler(
                                                                props.getResponseTimeout().toSeconds(),
                                                                TimeUnit.SECONDS))
                                                .addHandlerLast(new WriteTimeoutHandler(
                                                                props.getResponseTimeout().toSeconds(),
                                                                TimeUnit.SECONDS)));

                return WebClient.builder()
                                .clientConnector(new ReactorClientHttpConnector(httpClient));
        }

        /**
         * Creates an Azure SDK HttpClient backed by a pooled reactor-netty ConnectionProvider.
         *
         * @return a preconfigured AzureHttpClient
         */
        public com.azure.core.http.HttpClient azureHttpClient() {
                // Fixed pool name. As with webClientBuilder, each call creates a separate pool.
                final ConnectionProvider provider = ConnectionProvider.builder("llm-azure-openai")
                                .maxConnections(props.getMaxConnections())
                                .maxIdleTime(props.getMaxIdleTime())
                                .maxLifeTime(props.getMaxLifeTime())
                                .evictInBackground(props.getEvictInBackground())
                                .pendingAcquireTimeout(props.getPendingAcquireTimeout())
                                .build();

                // The response and read timeouts share one value, so a stream that stalls between
                // chunks fails after the same period as the first byte.
                return new NettyAsyncHttpClientBuilder()
                                .connectionProvider(provider)
                                .connectTimeout(props.getConnectTimeout())
                                .responseTimeout(props.getResponseTimeout())
                                .readTimeout(props.getResponseTimeout())
                                .build();
        }

        /**
         * Creates an Apache HTTP client for the AWS SDK with pool lifecycle properties.
         *
         * @param socketTimeout socket timeout for the client
         * @return a preconfigured SdkHttpClient
         */
        public SdkHttpClient bedrockHttpClient(final Duration socketTimeout) {
                return ApacheHttpClient.builder()
                                .socketTimeout(socketTimeout)
                                .connectionTimeout(props.getConnectTimeout())
                                .maxConnections(props.getMaxConnections())
                                /*
                                 * AWS SDK pool properties can be configured:
                                 * - connectionMaxIdleTime: how long an idle connection can live in the pool
                                 * - connectionTimeToLive: how long any connection can live (time-based
                                 * validation)
                                 */
                                .connectionMaxIdleTime(props.getMaxIdleTime())
                                .connectionTimeToLive(props.getMaxLifeTime())
                                .build();
        }

}
