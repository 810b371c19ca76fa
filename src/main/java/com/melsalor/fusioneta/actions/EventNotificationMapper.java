/*
 * Turns an incoming event notification message into the domain record for it. Payload identifiers
 * and timestamps are copied into fields, and the whole payload is kept as JSON metadata.
 */
package com.melsalor.fusioneta.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.melsalor.fusioneta.actions.domain.EventNotificationDomain;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationPayloadDTO;
import com.melsalor.fusioneta.utility.serialization.MapperUtil;

import java.util.UUID;

public final class EventNotificationMapper {

    private EventNotificationMapper() {
    }

    /**
     * The caller supplies the notification id and the Fusion receive time, because the payload
     * holds neither.
     */
    public static EventNotificationDomain toDomain(UUID notificationId, EventNotificationDTO message,
            Long fusionReceiveTimeMs) {
        EventNotificationPayloadDTO eventNotificationPayloadDTO = message.payload();
        // Metadata holds the entire payload, including fields not copied into the record below.
        JsonNode metadata = MapperUtil.serializeJsonNode(eventNotificationPayloadDTO);

        // Arguments are positional, so their order must follow the record's components; serverUuid
        // becomes orchidId.
        return new EventNotificationDomain(
                notificationId,
                eventNotificationPayloadDTO.id(),
                eventNotificationPayloadDTO.triggerId(),
                eventNotificationPayloadDTO.sourceType(),
                eventNotificationPayloadDTO.eventTime(),
                eventNotificationPayloadDTO.receiveTime(),
                eventNotificationPayloadDTO.creationTime(),
                fusionReceiveTimeMs,
                eventNotificationPayloadDTO.serverUuid(),
                metadata
        );
    }

}
