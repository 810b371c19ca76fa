package com.melsalor.fusioneta.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Webhook {@link HttpClientSettings}; values come from the {@code eta.http.webhook.*} properties.
 */
@Component
public record WebhookClientSettings(
        @Value("${eta.http.webhook.connect-timeout.ms}") long connectTimeoutMs,
        @Value("${eta.http.webhook.read-timeout.ms}") long readTimeoutMs,
        @Value("${eta.http.webhook.max-connections-total}") int maxConnectionsTotal,
        @Value("${eta.http.webhook.max-connections-per-route}") int maxConnectionsPerRoute,
        @Value("${eta.http.webhook.connection-request-timeout.ms}") long connectionRequestTimeoutMs
) implements HttpClientSettings {
}
