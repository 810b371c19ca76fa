/*
 * Turns an incoming digest DTO into its storage domain: the Orchid server id, the
 * dropped-notification window, the raw payload as JSON, and one drop count per reported trigger.
 * Each nested level is read through Optional, so a missing payload, stats block or window yields
 * null fields or an empty list instead of an exception. EventNotificationDigestService then
 * decides whether the result can be stored.
 */
package com.melsalor.fusioneta.actions;

import com.melsalor.fusioneta.actions.domain.EventNotificationDigestDomain;
import com.melsalor.fusioneta.actions.domain.TriggerDropCountDomain;
import com.melsalor.fusioneta.actions.dto.DroppedNotificationStatsDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDigestDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDigestPayloadDTO;
import com.melsalor.fusioneta.actions.dto.TimeWindowDTO;
import com.melsalor.fusioneta.actions.dto.TriggerDropCountDTO;
import com.melsalor.fusioneta.utility.serialization.MapperUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class EventNotificationDigestMapper {

    private EventNotificationDigestMapper() {
    }

    /**
     * Example: a payload without droppedNotificationStats keeps its serverUuid, but gets null
     * window start and stop and no trigger counts. The message itself must be non-null.
     */
    public static EventNotificationDigestDomain toDomain(UUID digestId, EventNotificationDigestDTO message,
                                                         Long fusionReceiveTimeMs) {
        Optional<EventNotificationDigestPayloadDTO> payload =
                Optional.ofNullable(message.payload());
        Optional<DroppedNotificationStatsDTO> stats = payload
                .map(EventNotificationDigestPayloadDTO::droppedNotificationStats);
        Optional<TimeWindowDTO> timeWindow = stats.map(DroppedNotificationStatsDTO::timeWindow);

        return new EventNotificationDigestDomain(
                digestId,
                payload.map(EventNotificationDigestPayloadDTO::serverUuid).orElse(null),
                timeWindow.map(TimeWindowDTO::startMs).orElse(null),
                timeWindow.map(TimeWindowDTO::stopMs).orElse(null),
                fusionReceiveTimeMs,
                MapperUtil.serializeJsonNode(message.payload()),
                toTriggerDropCounts(stats));
    }

    /**
     * Each trigger gets its own random row id. Trigger id and count are copied unchecked, even
     * when null; the service filters those out before saving.
     */
    private static List<TriggerDropCountDomain> toTriggerDropCounts(
            Optional<DroppedNotificationStatsDTO> stats) {
        List<TriggerDropCountDTO> triggers = stats
                .map(DroppedNotificationStatsDTO::triggers)
                .orElseGet(List::of);
        return triggers.stream()
                .map(trigger -> new TriggerDropCountDomain(UUID.randomUUID(), trigger.id(), trigger.count()))
                .toList();
    }
}
