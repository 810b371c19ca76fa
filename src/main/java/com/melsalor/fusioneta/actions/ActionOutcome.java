package com.melsalor.fusioneta.actions;

/**
 * Only SUCCESS keeps a throttle claim. Every other outcome releases it, so a later event can still
 * try again.
 */
public enum ActionOutcome {
    /** Positive result from server. */
    SUCCESS,
    /** Negative result from server. */
    FAILURE,
    /** No error, but no FUSION-Eta API was run (e.g., no eligible targets for a criteria). */
    NOOP,
    /** FUSION-Eta did not know how to perform the action. */
    BLOCKED,
    /** Notification is too old (age from creationTime, eventTime, or orchid receiveTime) to act on. */
    EXPIRED,
    /** FUSION-Eta rate-limited the notification (throttling). */
    THROTTLED,
    /** Action skipped because the event did not match the configured conditions. */
    CONDITION_NOT_MET
}
