/*
 * Pairs an ActionOutcome with optional metadata. success carries no metadata. Each other factory
 * wraps its text in a one-entry map under "error" (failure) or "reason" (blocked, expired,
 * throttled, conditionNotMet). No factory builds NOOP.
 */
package com.melsalor.fusioneta.actions;

import java.util.Map;

public record ActionResult(
        ActionOutcome outcome,
        Object metadata
) {

    public static ActionResult success() {
        return new ActionResult(ActionOutcome.SUCCESS, null);
    }

    public static ActionResult failure(final String errorMessage) {
        // A null message becomes an empty string because Map.of rejects null values with a
        // NullPointerException.
        return new ActionResult(ActionOutcome.FAILURE, Map.of("error", errorMessage == null ? "" : errorMessage));
    }

    public static ActionResult blocked(final String reason) {
        return new ActionResult(ActionOutcome.BLOCKED, Map.of("reason", reason == null ? "" : reason));
    }

    public static ActionResult expired(final String reason) {
        return new ActionResult(ActionOutcome.EXPIRED, Map.of("reason", reason == null ? "" : reason));
    }

    public static ActionResult throttled(final String reason) {
        return new ActionResult(ActionOutcome.THROTTLED, Map.of("reason", reason == null ? "" : reason));
    }

    public static ActionResult conditionNotMet(final String reason) {
        return new ActionResult(ActionOutcome.CONDITION_NOT_MET, Map.of("reason", reason == null ? "" : reason));
    }
}
