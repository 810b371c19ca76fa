package com.melsalor.fusioneta.actions.dto;

import java.util.List;
import java.util.UUID;

/**
 * Event payload carried by an {@link EventNotificationDTO}.
 */
public record EventNotificationPayloadDTO(
    UUID serverUuid,
    String sourceType,
    Integer id,
    Integer triggerId,
    SubscriptionInfoDTO subscriptionInfo,
    DetectionInfoDTO detectionInfo,
    Long eventTime,
    Long receiveTime,
    Long creationTime,
    Boolean state,
    List<Integer> scheduleIds) {}
