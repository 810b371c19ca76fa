/*
 * Calls ActionRouter directly on the test thread, so rows and outgoing requests can be checked as
 * soon as the call returns, without the queue or any waiting. Each test sets up the Fusion API
 * lookup for a fresh trigger and reads the rows for its own server id. Together they cover failure
 * statuses, throttling, expiry, redelivery and notifications that run nothing.
 */
package com.melsalor.fusioneta.actions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import com.melsalor.fusioneta.EtaApplicationTest;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationPayloadDTO;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;

/** The rules that event notifications rest on, run through the listener and the stored rows. */
class ActionRulesTest extends EtaApplicationTest {

    @Autowired
    private ActionRouter actionRouter;
    @Autowired
    private ActionThrottleRepository throttleRepository;

    @Test
    void failedRedirectedBlockedAndUnsendableActionsAreRecordedAsSuch() {
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        // The 500 and 404 become FAILURE rows naming the status. The 302 carries a Location that
        // must not be followed.
        SERVER.reply("/fail/" + server, 500, "");
        SERVER.reply("/missing/" + server, 404, "");
        SERVER.reply("/moved/" + server, 302, "", Map.of("Location", "/elsewhere/" + server));
        // The fourth action's host matches BLOCKED_DOMAIN. The email action has no smtpServer, so
        // it fails before anything is sent.
        fusionAnswers(trigger,
                webhook("POST", SERVER.url("/fail/" + server), null),
                webhook("GET", SERVER.url("/missing/" + server), null),
                webhook("POST", SERVER.url("/moved/" + server), null),
                webhook("POST", "http://hooks." + BLOCKED_DOMAIN + "/x", null),
                Map.of("actionType", "send_email", "executionData", Map.of("toEmailList", List.of("to@example.com"))));

        actionRouter.handleEventNotification(notification(server, trigger), false);

        // Any order is accepted, since all five rows belong to the one notification.
        assertThat(actionRows(server)).extracting(row -> row.get("action_type") + " " + row.get("status") + " " + row.get("result"))
                .containsExactlyInAnyOrder(
                        "post_webhook FAILURE {\"error\":\"500 Internal Server Error: [no body]\"}",
                        "get_webhook FAILURE {\"error\":\"404 Not Found: [no body]\"}",
                        "post_webhook BLOCKED {\"reason\":\"302 redirect to /elsewhere/" + server + " was not followed\"}",
                        "post_webhook BLOCKED {\"reason\":\"host hooks." + BLOCKED_DOMAIN + " matches blocked domain " + BLOCKED_DOMAIN + "\"}",
                        "send_email FAILURE {\"error\":\"Missing SMTP server or recipients.\"}");
        // The redirect target was never requested.
        assertThat(SERVER.requests("/elsewhere/" + server)).isEmpty();
    }

    @Test
    void aThrottledActionIsSkippedInsideItsWindowAndAFailedSendGivesTheWindowBack() {
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        String path = "/throttled/" + server;
        // Queued in order: the first POST gets 500 and every later one gets 200.
        SERVER.reply(path, 500, "");
        SERVER.reply(path, 200, "");
        UUID actionId = UUID.randomUUID();
        // A one-hour window scoped to the server. action_throttle keys it by this action id and
        // "orchid:" plus the server id.
        fusionAnswers(trigger, Map.of("actionType", "post_webhook", "actionId", actionId.toString(),
                "throttle", Map.of("intervalMs", 3_600_000, "scope", "orchid"),
                "executionData", Map.of("httpMethod", "POST", "url", SERVER.url(path))));

        // Event 1 fails and gives its claim back. Event 2 then wins the window and succeeds. Event
        // 3 arrives inside that hour and is THROTTLED.
        for (int event = 1; event <= 3; event++) {
            actionRouter.handleEventNotification(notification(server, event, trigger, System.currentTimeMillis()), false);
        }

        assertThat(actionRows(server)).extracting(row -> row.get("status")).containsExactly("FAILURE", "SUCCESS", "THROTTLED");
        // Two requests, because the throttled third event sends nothing.
        assertThat(SERVER.requests(path)).hasSize(2);
        // The skipped event is counted once on the throttle row.
        assertThat(jdbc.queryForObject("SELECT skipped_count FROM action_throttle WHERE action_id = ? AND scope_key = ?",
                Long.class, actionId, "orchid:" + server)).isEqualTo(1L);
    }

    @Test
    void throttleClaimsAreWonOncePerIntervalAndAReleaseRestoresThePreviousFiring() {
        UUID actionId = UUID.randomUUID();

        // Claims with a 500 window: the first at 1000 wins with no previous firing, 1499 is inside
        // 1000 + 500 and loses, and 1500 wins and reports 1000 as the previous firing. Releasing
        // the 1500 claim with 1000 puts the firing back at 1000, so 1499 loses and 1500 wins again
        // exactly as before.
        assertThat(throttleRepository.claim(actionId, "key", 1000, 500)).isEqualTo(ThrottleClaim.won(null));
        assertThat(throttleRepository.claim(actionId, "key", 1499, 500).isLost()).isTrue();
        assertThat(throttleRepository.claim(actionId, "key", 1500, 500)).isEqualTo(ThrottleClaim.won(1000L));
        throttleRepository.release(actionId, "key", 1500, 1000L);
        assertThat(throttleRepository.claim(actionId, "key", 1499, 500).isLost()).isTrue();
        assertThat(throttleRepository.claim(actionId, "key", 1500, 500)).isEqualTo(ThrottleClaim.won(1000L));
    }

    @Test
    void aNotificationPastTheMaximumLatencyRecordsExpiredAndSendsNothing() {
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        String path = "/expiry/" + server;
        fusionAnswers(trigger, webhook("POST", SERVER.url(path), null), webhook("GET", SERVER.url(path), null));
        Instant now = Instant.now();
        // 60 seconds in milliseconds. The two notifications below sit 1 ms past this limit and
        // exactly at it.
        long maxLatencyMs = MAX_LATENCY_SECONDS * 1000L;

        // Mockito static mocks apply only to the current thread, and CALLS_REAL_METHODS keeps
        // every other Instant method real. The router runs on this thread, so it sees the frozen
        // now.
        try (MockedStatic<Instant> clock = mockStatic(Instant.class, CALLS_REAL_METHODS)) {
            clock.when(Instant::now).thenReturn(now);
            // 60,001 ms old: both actions are recorded EXPIRED and neither is sent.
            actionRouter.handleEventNotification(notification(server, 1, trigger, now.toEpochMilli() - maxLatencyMs - 1), false);
            // Exactly 60,000 ms old: still within the limit, so both actions are sent.
            actionRouter.handleEventNotification(notification(server, 2, trigger, now.toEpochMilli() - maxLatencyMs), false);
        }
        // A notification carrying no times is not treated as late, so its two actions are sent
        // too.
        EventNotificationPayloadDTO noTimes = new EventNotificationPayloadDTO(server, "motion", 3, trigger, null, null,
                null, null, null, null, null);
        actionRouter.handleEventNotification(new EventNotificationDTO("event-notification", noTimes), false);

        // Six rows, two actions for each of the three notifications, in timestamp then event
        // order. Four requests reach the path, from the two notifications that were sent.
        assertThat(actionRows(server)).extracting(row -> row.get("status"))
                .containsExactly("EXPIRED", "EXPIRED", "SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS");
        assertThat((String) actionRows(server).get(0).get("result")).contains("past the 60 second maximum latency");
        assertThat(SERVER.requests(path)).hasSize(4);
    }

    @Test
    void aRedeliveredNotificationIsActedOnOnce() {
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        String path = "/once/" + server;
        fusionAnswers(trigger, webhook("POST", SERVER.url(path), null));
        EventNotificationDTO notification = notification(server, trigger);

        actionRouter.handleEventNotification(notification, false);
        // The same notification with the redelivered flag set adds no second row and no second
        // request.
        actionRouter.handleEventNotification(notification, true);

        assertThat(actionRows(server)).hasSize(1);
        assertThat(SERVER.requests(path)).hasSize(1);
    }

    @Test
    void wrongTypesFailedLookupsAndUnknownActionTypesRunNothing() {
        UUID server = UUID.randomUUID();
        int wrongType = newTriggerId();
        int notFound = newTriggerId();
        int failing = newTriggerId();
        int unknownType = newTriggerId();
        // A lookup answered with 404 or 500 stores the notification but runs no action.
        SERVER.reply(lookupPath(notFound), 404, "");
        SERVER.reply(lookupPath(failing), 500, "");
        // sms is an unknown action type and is skipped, but the webhook after it still runs; its
        // path has no reply set, so it answers 200.
        fusionAnswers(unknownType, Map.of("actionType", "sms", "executionData", Map.of()),
                webhook("POST", SERVER.url("/known/" + server), null));

        EventNotificationPayloadDTO payload = notification(server, wrongType).payload();
        // A digest type on the notification entry point triggers no lookup and stores no
        // notification.
        actionRouter.handleEventNotification(new EventNotificationDTO("event-notification-digest", payload), false);
        actionRouter.handleEventNotification(notification(server, notFound), false);
        actionRouter.handleEventNotification(notification(server, failing), false);
        actionRouter.handleEventNotification(notification(server, unknownType), false);

        assertThat(SERVER.requests(lookupPath(wrongType))).isEmpty();
        // Only the three event-notification messages were stored, whether or not their lookup
        // succeeded.
        assertThat(jdbc.queryForList("SELECT trigger_id FROM event_notification WHERE orchid_id = ?", Integer.class, server))
                .containsExactlyInAnyOrder(notFound, failing, unknownType);
        assertThat(actionRows(server)).extracting(row -> row.get("action_type")).containsExactly("post_webhook");
    }
}
