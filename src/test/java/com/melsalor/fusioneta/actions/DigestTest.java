/*
 * Covers how dropped-notification digests are stored. Two digests for one server and time window
 * are published to the auxiliary queue and checked in the digest tables. Then saveDigest and the
 * router's digest entry point are called directly with a missing server id, an incomplete window,
 * a wrong message type and partly empty counts. storedCounts reads back a map from trigger id to
 * dropped count for one server.
 */
package com.melsalor.fusioneta.actions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.melsalor.fusioneta.EtaApplicationTest;
import com.melsalor.fusioneta.actions.dto.DroppedNotificationStatsDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDigestDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDigestPayloadDTO;
import com.melsalor.fusioneta.actions.dto.TimeWindowDTO;
import com.melsalor.fusioneta.actions.dto.TriggerDropCountDTO;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class DigestTest extends EtaApplicationTest {

    @Autowired
    private EventNotificationDigestService digestService;
    @Autowired
    private ActionRouter actionRouter;

    private static EventNotificationDigestDTO digest(UUID server, TimeWindowDTO window, TriggerDropCountDTO... counts) {
        return new EventNotificationDigestDTO("event-notification-digest",
                new EventNotificationDigestPayloadDTO(server, new DroppedNotificationStatsDTO(window, List.of(counts))));
    }

    /**
     * Collectors.toMap throws on a repeated key, so this read also fails if a trigger is stored
     * twice for the server.
     */
    private Map<Integer, Integer> storedCounts(UUID server) {
        return jdbc.queryForList("SELECT t.trigger_id, t.dropped_count FROM event_notification_digest d"
                        + " JOIN event_notification_digest_trigger t ON t.event_notification_digest_id = d.id WHERE d.orchid_id = ?", server)
                .stream().collect(Collectors.toMap(row -> (Integer) row.get("trigger_id"), row -> (Integer) row.get("dropped_count")));
    }

    @Test
    void aDigestIsStoredOncePerServerAndWindowWithItsCounts() {
        UUID server = UUID.randomUUID();
        // Both published digests use this window, so the second one lands on the same server and
        // window as the first.
        TimeWindowDTO window = new TimeWindowDTO(1_000L, 61_000L);

        // Each TriggerDropCountDTO holds the count first and the trigger id second, as the
        // expected map shows: trigger 1 dropped 4 and trigger 2 dropped 1.
        rabbitTemplate.convertAndSend(auxiliaryQueue, digest(server, window, new TriggerDropCountDTO(4, 1), new TriggerDropCountDTO(1, 2)));
        // A second digest for the same server and window. Trigger 1's count of 9 does not replace
        // the stored 4, while the new trigger 3 is added with 2.
        rabbitTemplate.convertAndSend(auxiliaryQueue, digest(server, window, new TriggerDropCountDTO(9, 1), new TriggerDropCountDTO(2, 3)));

        // Waits for three distinct triggers, which means the listener has handled both messages.
        await().atMost(Duration.ofSeconds(20)).until(() -> storedCounts(server).size() == 3);
        assertThat(storedCounts(server)).isEqualTo(Map.of(1, 4, 2, 1, 3, 2));
        Map<String, Object> stored = jdbc.queryForMap("SELECT window_start_ms, window_stop_ms, fusion_receive_time_ms, metadata::text AS metadata"
                + " FROM event_notification_digest WHERE orchid_id = ?", server);
        assertThat(stored).containsEntry("window_start_ms", 1_000L).containsEntry("window_stop_ms", 61_000L);
        // The digests sent carry no receive time, yet one is stored.
        assertThat((Long) stored.get("fusion_receive_time_ms")).isPositive();
        assertThat((String) stored.get("metadata")).contains("\"serverUuid\":\"" + server + "\"", "\"droppedNotificationStats\"");
    }

    @Test
    void unstorableDigestsAndCountsAreLoggedAndTheRestIsStored(CapturedOutput output) {
        UUID server = UUID.randomUUID();
        TimeWindowDTO window = new TimeWindowDTO(1_000L, 61_000L);

        // With no server id, nothing is stored, the result is empty and the log line carries the
        // whole digest.
        assertThat(digestService.saveDigest(digest(null, window, new TriggerDropCountDTO(1, 1)), 5L)).isEmpty();
        assertThat(output.getOut()).contains("Cannot store event notification digest: it carries no Orchid id")
                .contains("Digest: EventNotificationDigestDTO[type=event-notification-digest");
        // A window missing its stop time is refused the same way.
        assertThat(digestService.saveDigest(digest(server, new TimeWindowDTO(1_000L, null), new TriggerDropCountDTO(1, 1)), 5L)).isEmpty();
        assertThat(output.getOut()).contains("its dropped notification time window is incomplete");
        // The digest entry point ignores a digest payload sent under the event-notification type.
        // The count below also shows that neither earlier refusal stored a row.
        actionRouter.handleEventNotificationDigest(new EventNotificationDigestDTO("event-notification",
                digest(server, window, new TriggerDropCountDTO(1, 1)).payload()));
        assertThat(jdbc.queryForObject("SELECT count(*) FROM event_notification_digest WHERE orchid_id = ?", Integer.class, server)).isZero();

        // Counts missing a trigger id or a count are dropped one by one, and the digest is still
        // stored with what is left: trigger 1 with 4.
        assertThat(digestService.saveDigest(digest(server, window, new TriggerDropCountDTO(4, 1),
                new TriggerDropCountDTO(null, 2), new TriggerDropCountDTO(3, null)), 5L)).isPresent();
        assertThat(output.getOut()).contains("Discarding 2 of 3 dropped notification counts");
        assertThat(storedCounts(server)).isEqualTo(Map.of(1, 4));
    }
}
