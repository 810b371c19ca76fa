package com.melsalor.fusioneta.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * The grouping an action's throttle dedupes firings by.
 */
public enum ThrottleScope {
    ORCHID("orchid"),
    ORCHID_RESOURCE("orchid_resource");

    private final String value;

    ThrottleScope(final String value) {
        this.value = value;
    }

    /** The lowercase_underscore wire value. */
    @JsonValue
    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Case-insensitive lookup of a scope by its wire value.
     *
     * @param value The wire value (e.g. "orchid").
     * @return The matching {@link ThrottleScope}, or empty when none matches.
     */
    public static Optional<ThrottleScope> from(final String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Matching ignores case, so "ORCHID" and "Orchid" both give ORCHID. The first match in
        // declaration order wins.
        return Stream.of(values())
                .filter(scope -> scope.value.equalsIgnoreCase(value))
                .findFirst();
    }

    /** Jackson factory for the lowercase wire value; null for an unknown value. */
    @JsonCreator
    public static ThrottleScope fromJson(final String value) {
        // An unknown value deserializes to null instead of failing. ThrottleScopeKey then
        // throttles a null scope per Orchid.
        return from(value).orElse(null);
    }

}
