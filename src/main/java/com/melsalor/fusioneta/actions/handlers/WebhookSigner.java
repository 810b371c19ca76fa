/*
 * Signs outgoing webhook requests with HMAC-SHA256 over the timestamp, a dot and the raw body
 * bytes, then writes the timestamp and the hex signature into two headers so a receiver can
 * recompute the MAC. The secret is checked once, at construction: if it is blank or shorter than
 * 32 UTF-8 bytes after trimming, the bean is never created.
 */
package com.melsalor.fusioneta.actions.handlers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Component
public class WebhookSigner {

    public static final String TIMESTAMP_HEADER = "X-Fusion-Timestamp";
    public static final String SIGNATURE_HEADER = "X-Fusion-Signature";

    private static final int MIN_SECRET_BYTES = 32;
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private final byte[] secretKey;

    public WebhookSigner(@Value("${eta.webhook.hmac.secret-key:}") String secretKey) {
        if (StringUtils.isBlank(secretKey)) {
            throw new IllegalStateException(
                    "eta.webhook.hmac.secret-key must be configured; Fusion generates it during startup, "
                            + "so a missing value usually means this service started before Fusion had written it");
        }
        // The key is trimmed first, so surrounding whitespace neither counts toward the minimum
        // nor becomes part of the key.
        byte[] key = secretKey.trim().getBytes(StandardCharsets.UTF_8);
        if (key.length < MIN_SECRET_BYTES) {
            throw new IllegalStateException(
                    "eta.webhook.hmac.secret-key is " + key.length + " bytes; at least "
                            + MIN_SECRET_BYTES + " are required. Blank the property to have Fusion "
                            + "generate a new secret at its next startup.");
        }
        this.secretKey = key;
    }

    public void sign(HttpHeaders headers, byte[] body) {
        // Uses the current wall-clock time; the package-private overload lets the timestamp be
        // fixed.
        sign(headers, body, System.currentTimeMillis());
    }

    void sign(HttpHeaders headers, byte[] body, long timestampMs) {
        try {
            // A new Mac is created on each call because Mac instances hold state and are not
            // thread-safe.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(secretKey, HMAC_ALGORITHM));
            // For timestamp 1000 and body {}, the MAC input is the bytes of 1000.{}; a null body
            // leaves just 1000.
            mac.update(Long.toString(timestampMs).getBytes(StandardCharsets.UTF_8));
            mac.update((byte) '.');
            if (body != null) {
                mac.update(body);
            }
            String signature = HexFormat.of().formatHex(mac.doFinal());

            // set replaces existing values, so caller headers with these names are overwritten.
            headers.set(TIMESTAMP_HEADER, Long.toString(timestampMs));
            headers.set(SIGNATURE_HEADER, signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to sign webhook request", e);
        }
    }
}
