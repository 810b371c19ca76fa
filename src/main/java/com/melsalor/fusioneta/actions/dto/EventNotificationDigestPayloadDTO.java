package com.melsalor.fusioneta.actions.dto;

import java.util.UUID;

/**
 * Payload of a dropped-notification digest: the server and its dropped-notification stats.
 */
public record EventNotificationDigestPayloadDTO(
    UUID serverUuid, DroppedNotificationStatsDTO droppedNotificationStats) {}
