// Stand-in for the Fusion shared library's SensitiveProperties, which can't be had here. It holds
// only what this service calls.
package com.melsalor.fusion.common;

import java.util.List;
import java.util.Locale;

/**
 * Masks the values of configuration keys that name a secret, so that they can be logged.
 */
public final class SensitiveProperties {

    public static final String MASK = "******";

    private static final List<String> SECRET_WORDS = List.of("secret", "password", "token", "credential", "private-key");

    private SensitiveProperties() {
    }

    /** The value itself, or the mask when the key names a secret. */
    public static String maskIfSensitive(String key, String value) {
        if (key == null || value == null) {
            return value;
        }
        String lowerKey = key.toLowerCase(Locale.ROOT);
        return SECRET_WORDS.stream().anyMatch(lowerKey::contains) ? MASK : value;
    }
}
