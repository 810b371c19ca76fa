/*
 * Static helpers that each start a fresh EtaLogContext, chain tags in a fixed order and return the
 * finished string. Overloads taking an EventNotificationDTO or ActionTakenDomain read the ids from
 * that object and delegate to the id-based variant, so both forms produce identical text.
 */
package com.melsalor.fusioneta.utility.logging;

import com.melsalor.fusioneta.actions.domain.ActionTakenDomain;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;

import java.util.UUID;

/**
 * Utility used to assemble the bracketed identifier tags that prefix the application's log messages, for
 * example: [Server Id: ...][Event Id: ...] Something went wrong...
 */
public class EtaLoggerUtil {

    /**
     * Private so the class is used only through its static methods.
     */
    private EtaLoggerUtil() {}

    public static String getServerTag(UUID serverUuid) {
        return EtaLogContext.of()
                .serverId(serverUuid)
                .toString();
    }

    /**
     * Tags always appear as server, event, trigger; e.g. (u, 5, null) gives "[Server Id: u][Event
     * Id: 5][Trigger Id: None]".
     */
    public static String getServerEventTriggerTag(UUID serverUuid, Integer eventId, Integer triggerId) {
        return EtaLogContext.of()
                .serverId(serverUuid)
                .eventId(eventId)
                .triggerId(triggerId)
                .toString();
    }

    /**
     * The payload's id() supplies the event id; message and its payload must be non-null or the
     * calls throw NullPointerException.
     */
    public static String getServerEventTriggerTag(EventNotificationDTO message) {
        return getServerEventTriggerTag(
                message.payload().serverUuid(),
                message.payload().id(),
                message.payload().triggerId());
    }

    public static String getEventNotificationTag(UUID eventNotificationId) {
        return EtaLogContext.of()
                .eventNotificationId(eventNotificationId)
                .toString();
    }

    /**
     * Uses the action's eventNotificationId, not its own id; actionTaken must be non-null.
     */
    public static String getEventNotificationTag(ActionTakenDomain actionTaken) {
        return getEventNotificationTag(actionTaken.eventNotificationId());
    }

    public static String getActionTakenTag(UUID actionTakenId) {
        return EtaLogContext.of()
                .actionTakenId(actionTakenId)
                .toString();
    }

    /**
     * Uses the action's own id, unlike getEventNotificationTag above.
     */
    public static String getActionTakenTag(ActionTakenDomain actionTaken) {
        return getActionTakenTag(actionTaken.id());
    }

}
