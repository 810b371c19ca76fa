/*
 * Holds the llm connection values together with the eta.http.llm timeout and pool settings, so the
 * record serves both as HttpClientSettings and as the source of LlmProperties. No @Value has a
 * default, so any unset property stops startup.
 */
package com.melsalor.fusioneta.config;

import com.melsalor.fusion.llm.LlmProperties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public record LlmClientSettings(@Value("${llm.provider}") String provider,
                                @Value("${llm.model}") String model,
                                @Value("${llm.endpoint}") String endpoint,
                                @Value("${llm.api-token}") String apiToken,
                                @Value("${eta.http.llm.connect-timeout.ms}") long connectTimeoutMs,
                                @Value("${eta.http.llm.read-timeout.ms}") long readTimeoutMs,
                                @Value("${eta.http.llm.max-connections-total}") int maxConnectionsTotal,
                                @Value("${eta.http.llm.max-connections-per-route}") int maxConnectionsPerRoute,
                                @Value("${eta.http.llm.connection-request-timeout.ms}") long connectionRequestTimeoutMs)
        implements HttpClientSettings {

    /**
     * Builds a new LlmProperties from the four llm values on each call; the HTTP settings are left
     * out.
     */
    public LlmProperties llmProperties() {
        return new LlmProperties(provider, model, endpoint, apiToken);
    }
}
