package com.melsalor.fusioneta.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * The kinds of side effect an action can perform. Each value's {@link #value()} is the string
 * that is stored and serialized; {@link #isWebhook()} identifies the HTTP webhook variants
 * (POST or GET).
 */
public enum ActionType {
    POST_WEBHOOK("post_webhook"),
    GET_WEBHOOK("get_webhook"),
    SEND_EMAIL("send_email");

    private final String value;

    ActionType(String value) {
        this.value = value;
    }

    /** True for the HTTP webhook variants. */
    public boolean isWebhook() {
        return this == POST_WEBHOOK || this == GET_WEBHOOK;
    }

    /** The exact string stored in the {@code action_type} column. */
    @JsonValue
    public String value() {
        return value;
    }

    /**
     * Resolves a string to its constant, ignoring case; empty if the value is null or unknown.
     */
    public static Optional<ActionType> from(String value) {
        if (value == null) return Optional.empty();
        // Matching ignores case, so "POST_WEBHOOK" and "post_webhook" both resolve to
        // POST_WEBHOOK.
        return Stream.of(values())
                .filter(t -> t.value.equalsIgnoreCase(value))
                .findFirst();
    }

    /**
     * An unknown or null string deserializes to null rather than failing, so callers must handle a
     * null type.
     */
    @JsonCreator
    public static ActionType fromJson(String value) {
        return from(value).orElse(null);
    }
}
