/*
 * Builds two separate pooled Apache HttpClient stacks, one for webhooks and one for Fusion. Each
 * has its own connection manager bean and RestClient bean, sized and timed from an
 * HttpClientSettings. Only the Fusion client adds a ServiceJwtInterceptor built from the shared
 * secret, and it refuses to start without that secret. Both clients have redirect following turned
 * off.
 */
package com.melsalor.fusioneta.config;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

@Configuration
public class RestConfig {

    private final String fusionSharedSecret;

    /**
     * The default is empty rather than a failed placeholder, so the blank check runs only when
     * fusionRestClient is built.
     */
    public RestConfig(@Value("${eta.api.shared-secret:}") String fusionSharedSecret) {
        this.fusionSharedSecret = fusionSharedSecret;
    }

    /**
     * Each client gets a separate pool, so the webhook and Fusion clients never compete for
     * connections or share limits.
     */
    @Bean
    public PoolingHttpClientConnectionManager webhookConnectionManager(WebhookClientSettings settings) {
        return buildConnectionManager(settings, systemDefaultSslSocketFactory());
    }

    @Bean
    public PoolingHttpClientConnectionManager fusionConnectionManager(FusionClientSettings settings) {
        return buildConnectionManager(settings, systemDefaultSslSocketFactory());
    }

    @Bean
    public RestClient webhookRestClient(RestClient.Builder builder,
                                        WebhookClientSettings settings,
                                        @Qualifier("webhookConnectionManager") PoolingHttpClientConnectionManager connectionManager) {
        // The no-op customizer leaves webhook requests without the service JWT.
        return buildRestClient(builder, settings, connectionManager, b -> {});
    }

    @Bean
    public RestClient fusionRestClient(RestClient.Builder builder,
                                       FusionClientSettings settings,
                                       @Qualifier("fusionConnectionManager") PoolingHttpClientConnectionManager connectionManager) {
        // Requests to Fusion are authenticated with a service JWT derived from the shared secret.
        if (StringUtils.isBlank(fusionSharedSecret)) {
            throw new IllegalStateException("Fusion shared secret must be configured");
        }
        return buildRestClient(builder, settings, connectionManager,
                b -> b.requestInterceptor(new ServiceJwtInterceptor(fusionSharedSecret)));
    }

    /**
     * The response and connection-request timeouts go on RequestConfig here; the connect timeout
     * is set on the pool.
     */
    static RestClient buildRestClient(RestClient.Builder builder,
                                      HttpClientSettings settings,
                                      PoolingHttpClientConnectionManager connectionManager,
                                      Consumer<RestClient.Builder> customizer) {
        RequestConfig requestConfig = RequestConfig.custom()
                .setResponseTimeout(Timeout.ofMilliseconds(settings.readTimeoutMs()))
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(settings.connectionRequestTimeoutMs()))
                .build();

        // The pool is marked shared, so closing this HttpClient leaves the connection manager open
        // for its own bean. With redirects disabled, a 3xx response is returned rather than
        // followed.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setConnectionManagerShared(true)
                .setDefaultRequestConfig(requestConfig)
                .disableRedirectHandling()
                .build();

        // The customizer runs after the request factory is set and before build(), so any
        // interceptor it adds ends up on the built client.
        customizer.accept(builder.requestFactory(new HttpComponentsClientHttpRequestFactory(httpClient)));
        return builder.build();
    }

    static PoolingHttpClientConnectionManager buildConnectionManager(HttpClientSettings settings,
                                                                     SSLConnectionSocketFactory sslSocketFactory) {
        // The connection timeout is the pool's default for each new connection.
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(settings.connectTimeoutMs()))
                .build();

        // With per-route 20 and total 50, a single host can hold at most 20 connections, and all
        // hosts together at most 50.
        return PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(sslSocketFactory)
                .setMaxConnTotal(settings.maxConnectionsTotal())
                .setMaxConnPerRoute(settings.maxConnectionsPerRoute())
                .setDefaultConnectionConfig(connectionConfig)
                .build();
    }

    /**
     * Uses the builder's default TLS context and hostname verification, with nothing custom.
     */
    static SSLConnectionSocketFactory systemDefaultSslSocketFactory() {
        return SSLConnectionSocketFactoryBuilder.create().build();
    }
}
