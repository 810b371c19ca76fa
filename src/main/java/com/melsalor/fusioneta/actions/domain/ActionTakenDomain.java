package com.melsalor.fusioneta.actions.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.melsalor.fusioneta.actions.ActionOutcome;

import java.util.UUID;

/**
 * An action taken for an event notification, together with its result.
 */
public record ActionTakenDomain(
        UUID id,
        UUID eventNotificationId,
        JsonNode actionMetadata,
        String actionType,
        long actionTakenTimeStampMs,
        UUID resultId,
        ActionOutcome resultStatus,
        JsonNode resultMetadata,
        long resultTimeStampMs) {
}
