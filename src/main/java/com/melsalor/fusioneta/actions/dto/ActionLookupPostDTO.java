package com.melsalor.fusioneta.actions.dto;

import java.util.List;
import java.util.UUID;

/**
 * Request body for an action lookup, carrying the event's routing fields.
 */
public record ActionLookupPostDTO(
    String sourceType,
    List<Integer> scheduleIds,
    UUID orchidId,
    Integer cameraId,
    List<Integer> associatedCameraIds,
    Integer eventSubscriptionId,
    Long eventTimeMs,
    Long eventReceiveTimeMs) {}
