/*
 * Binds the eta.http.fusion timeout and pool properties as the HttpClientSettings that RestConfig
 * uses for the Fusion connection manager and RestClient. No placeholder has a default, so any
 * missing property fails startup.
 */
package com.melsalor.fusioneta.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public record FusionClientSettings(@Value("${eta.http.fusion.connect-timeout.ms}") long connectTimeoutMs,
                                   @Value("${eta.http.fusion.read-timeout.ms}") long readTimeoutMs,
                                   @Value("${eta.http.fusion.max-connections-total}") int maxConnectionsTotal,
                                   @Value("${eta.http.fusion.max-connections-per-route}") int maxConnectionsPerRoute,
                                   @Value("${eta.http.fusion.connection-request-timeout.ms}") long connectionRequestTimeoutMs)
        implements HttpClientSettings {
}
