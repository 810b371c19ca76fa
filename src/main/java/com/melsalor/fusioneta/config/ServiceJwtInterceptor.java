package com.melsalor.fusioneta.config;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Mints a fresh, short-lived (60 s) HS512 JWT before every outgoing request and sends it as a bearer token.
 * The signing key is derived from the base64-encoded {@code eta.api.shared-secret}.
 */
public class ServiceJwtInterceptor implements ClientHttpRequestInterceptor {

    static final String SERVICE_ISSUER = "fusion-eta";
    static final long TOKEN_LIFESPAN_MS = 60_000L;

    // HS512 needs a key of at least 512 bits; checked here so a short secret fails at construction.
    private static final int MIN_SECRET_BYTES = 64;

    private final SecretKey key;

    /**
     * @param base64Secret base64-encoded {@code eta.api.shared-secret}
     */
    public ServiceJwtInterceptor(String base64Secret) {
        // A secret that is not valid base64 fails here, at construction, rather than on the first
        // request.
        byte[] keyBytes = Decoders.BASE64.decode(base64Secret);
        // 64 bytes is 512 bits, the HS512 minimum.
        if (keyBytes.length < MIN_SECRET_BYTES) {
            throw new IllegalStateException(
                    "eta.api.shared-secret must decode to at least " + MIN_SECRET_BYTES
                            + " bytes for HS512");
        }
        key = Keys.hmacShaKeyFor(keyBytes);
    }

    @Override
    public ClientHttpResponse intercept(
            HttpRequest request,
            byte[] body,
            ClientHttpRequestExecution execution
    ) throws IOException {
        // One instant feeds both claims, so every token is valid for exactly 60 s from issue.
        Instant now = Instant.now();
        // A new token is minted for every request, so a long-lived client never sends an expired
        // one.
        String jwt = Jwts.builder()
                .issuer(SERVICE_ISSUER)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusMillis(TOKEN_LIFESPAN_MS)))
                .signWith(key, Jwts.SIG.HS512)
                .compact();

        // This replaces any Authorization header already on the request.
        request.getHeaders().setBearerAuth(jwt);
        return execution.execute(request, body);
    }
}
