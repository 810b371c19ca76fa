/*
 * Builds a log prefix by appending one "[Key: value]" tag per setter call, in call order, to a
 * single StringBuilder. Each setter returns the same instance so calls chain, and toString returns
 * the accumulated text. Instances come only from of().
 */
package com.melsalor.fusioneta.utility.logging;

import java.util.UUID;

/**
 * Accumulates the bracketed identifier tags that prefix the application's log messages. Add only the
 * identifiers that make sense for each specific log.
 */
class EtaLogContext {

    /**
     * Shared by every chained call; toString does not clear it, so repeated calls return the same
     * text.
     */
    private final StringBuilder sb = new StringBuilder();

    private EtaLogContext() {
    }

    static EtaLogContext of() {
        return new EtaLogContext();
    }

    EtaLogContext serverId(UUID serverId) {
        return addContextTag("Server Id", serverId);
    }

    EtaLogContext eventId(Integer eventId) {
        return addContextTag("Event Id", eventId);
    }

    EtaLogContext triggerId(Integer triggerId) {
        return addContextTag("Trigger Id", triggerId);
    }

    EtaLogContext eventNotificationId(UUID eventNotificationId) {
        return addContextTag("Event Notification Id", eventNotificationId);
    }

    EtaLogContext actionTakenId(UUID actionTakenId) {
        return addContextTag("Action Taken Id", actionTakenId);
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    /**
     * A null value prints as "None", and a repeated setter appends a second tag; e.g.
     * serverId(null).eventId(7) yields "[Server Id: None][Event Id: 7]".
     */
    private EtaLogContext addContextTag(String key, Object value) {
        sb.append("[")
                .append(key)
                .append(": ")
                .append(value == null ? "None" : value)
                .append("]");
        return this;
    }

}
