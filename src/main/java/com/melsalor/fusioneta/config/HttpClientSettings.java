/*
 * Timeouts in milliseconds and pool limits that RestConfig reads to build HTTP clients.
 */
package com.melsalor.fusioneta.config;

public interface HttpClientSettings {
    long connectTimeoutMs();

    long readTimeoutMs();

    int maxConnectionsTotal();

    int maxConnectionsPerRoute();

    long connectionRequestTimeoutMs();
}
