/*
 * Request body for rendering templates: an event's routing fields plus candidate actions, each
 * with its extracted template values.
 */
package com.melsalor.fusioneta.actions.dto;

import java.util.List;
import java.util.UUID;

public record ActionTemplateRenderPostDto(
    String sourceType,
    List<Integer> scheduleIds,
    UUID orchidId,
    Integer cameraId,
    List<Integer> associatedCameraIds,
    Integer eventSubscriptionId,
    Long eventTimeMs,
    Long eventReceiveTimeMs,
    List<ActionTemplateRenderItemDto> actions) {}
