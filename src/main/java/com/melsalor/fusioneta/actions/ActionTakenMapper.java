/*
 * Builds the ActionTakenDomain record for one executed action. MapperUtil serializes both the
 * action DTO and the result metadata to JSON, and the record also stores the action type's value()
 * string and the result outcome.
 */
package com.melsalor.fusioneta.actions;

import com.melsalor.fusioneta.actions.domain.ActionTakenDomain;
import com.melsalor.fusioneta.actions.dto.ActionExecutionDTO;
import com.melsalor.fusioneta.utility.serialization.MapperUtil;

import java.util.UUID;

public final class ActionTakenMapper {

    private ActionTakenMapper() {
    }

    public static ActionTakenDomain toDomain(UUID eventNotificationId, ActionExecutionDTO action,
                                             ActionType actionType, long actionTakenTimeStampMs,
                                             ActionResult result, long resultTimeStampMs) {
        // Two independent random UUIDs are drawn on every call, so mapping the same action twice
        // never yields equal ids.
        return new ActionTakenDomain(
                UUID.randomUUID(),
                eventNotificationId,
                MapperUtil.serializeJsonNode(action),
                actionType.value(),
                actionTakenTimeStampMs,
                UUID.randomUUID(),
                result.outcome(),
                MapperUtil.serializeJsonNode(result.metadata()),
                resultTimeStampMs);
    }
}
