package com.melsalor.fusioneta.actions.domain;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * The notification for one Orchid event. {@code eventType} is the payload's {@code sourceType};
 * {@code metadata} is the payload's full JSON.
 */
public record EventNotificationDomain(
        UUID id,
        Integer eventId,
        Integer triggerId,
        String eventType,
        Long eventTimeMs,
        Long orchidReceiveTimeMs,
        Long creationTimeMs,
        Long fusionReceiveTimeMs,
        UUID orchidId,
        JsonNode metadata) {
}
