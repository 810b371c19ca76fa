package com.melsalor.fusioneta.actions.domain;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.UUID;

/**
 * One digest window's summary, with the window's per-trigger drop counts attached.
 */
public record EventNotificationDigestDomain(
        UUID id,
        UUID orchidId,
        Long windowStartMs,
        Long windowStopMs,
        Long fusionReceiveTimeMs,
        JsonNode metadata,
        List<TriggerDropCountDomain> triggerDropCounts) {

    /**
     * Returns the window summary with the given per-trigger drop counts.
     *
     * @param triggerDropCounts The window's per-trigger drop counts.
     * @return This digest with {@code triggerDropCounts} attached.
     */
    public EventNotificationDigestDomain withTriggerDropCounts(
            final List<TriggerDropCountDomain> triggerDropCounts) {
        // Records are immutable, so this returns a copy. Every other field carries over, and the
        // given list replaces any earlier drop counts.
        return new EventNotificationDigestDomain(
                id, orchidId, windowStartMs, windowStopMs, fusionReceiveTimeMs, metadata, triggerDropCounts);
    }
}
