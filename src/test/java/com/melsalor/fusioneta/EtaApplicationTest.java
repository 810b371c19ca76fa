/*
 * Shared base for the Spring Boot tests. It points the service's Fusion API base URL at a loopback
 * HTTP server that starts once per JVM, and it fixes the secrets, blocked domain, maximum latency
 * and retry backoff through dynamic properties. It also declares both queues. Helpers build
 * notifications and webhook actions, queue the Fusion API's lookup answer for a trigger, and read
 * back the joined action_taken, action_result and event_notification rows for one server id,
 * waiting for them when the listener runs asynchronously. Tests keep apart by random server and
 * trigger ids rather than by cleaning tables.
 */
package com.melsalor.fusioneta;

import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melsalor.fusioneta.actions.dto.DetectionInfoDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationPayloadDTO;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Boots the whole service (EtaMain's configuration) against the local PostgreSQL and RabbitMQ. One
 * loopback HTTP server plays both the Fusion API and the webhook targets; every test uses its own
 * server id, trigger ids and paths, so tests share the one context.
 */
@SpringBootTest(classes = EtaMain.class)
@Import(EtaApplicationTest.Queues.class)
public abstract class EtaApplicationTest {

    /**
     * Ninety bytes of text, Base64-encoded. EventNotificationJobsTest decodes it back into the
     * HMAC key that verifies the lookup's bearer token, so it must stay Base64 and long enough for
     * that key.
     */
    protected static final String SHARED_SECRET =
            Base64.getEncoder().encodeToString("fusion-eta-test-shared-secret-".repeat(3).getBytes(StandardCharsets.UTF_8));
    /**
     * The raw UTF-8 bytes of this text key the webhook signature that assertSigned recomputes.
     */
    protected static final String HMAC_KEY = "fusion-eta-test-webhook-hmac-key-32+";
    /**
     * Any webhook host under this domain is refused. ActionRulesTest expects a BLOCKED row whose
     * reason names both the host and this domain.
     */
    protected static final String BLOCKED_DOMAIN = "blocked.invalid";
    /**
     * Feeds eta.notifications.max.latency.seconds. The expiry test derives its boundaries from it
     * and expects the number 60 in the stored reason text.
     */
    protected static final int MAX_LATENCY_SECONDS = 60;
    protected static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A static field, so the server has bound its port before DynamicPropertySource is resolved.
     * Nothing here stops it, so one server serves every test class in the JVM.
     */
    protected static final LoopbackServer SERVER = new LoopbackServer();

    @Autowired
    protected RabbitTemplate rabbitTemplate;
    @Autowired
    protected JdbcTemplate jdbc;
    @Value("${eta.rabbitmq.notification-events.queue}")
    protected String notificationQueue;
    @Value("${eta.rabbitmq.auxiliary.queue}")
    protected String auxiliaryQueue;

    /**
     * The suppliers read static values only, which is why the server and secrets must exist before
     * the context starts.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("fusion.api.base-url", () -> SERVER.url("/api"));
        registry.add("eta.api.shared-secret", () -> SHARED_SECRET);
        registry.add("eta.webhook.hmac.secret-key", () -> HMAC_KEY);
        registry.add("eta.action.webhook.blocked.addresses", () -> BLOCKED_DOMAIN);
        registry.add("eta.notifications.max.latency.seconds", () -> MAX_LATENCY_SECONDS);
        // A 100 ms backoff keeps retried messages from slowing the asynchronous tests.
        registry.add("eta.rabbitmq.retry.backoff-interval-ms", () -> 100);
    }

    /** The two queues, declared as the start script declares them, before the listeners start. */
    @TestConfiguration
    static class Queues {
        @Bean
        Queue notificationEventsQueue(@Value("${eta.rabbitmq.notification-events.queue}") String name) {
            return new Queue(name);
        }

        @Bean
        Queue auxiliaryQueue(@Value("${eta.rabbitmq.auxiliary.queue}") String name) {
            return new Queue(name);
        }
    }

    /**
     * Random ids from 1,000,000 up to Integer.MAX_VALUE - 1 (nextInt excludes its bound) keep
     * trigger ids, and so lookup paths, apart across tests that share the database and the one
     * server.
     */
    protected static int newTriggerId() {
        return ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE);
    }

    /**
     * The one creationTime fills all three time fields, so expiry depends on a single value. The 7
     * in DetectionInfoDTO is the camera id that the lookup body is expected to carry.
     */
    protected static EventNotificationDTO notification(UUID serverUuid, int eventId, int triggerId, Long creationTime) {
        return new EventNotificationDTO("event-notification", new EventNotificationPayloadDTO(serverUuid, "motion", eventId,
                triggerId, null, new DetectionInfoDTO(7, null), creationTime, creationTime, creationTime, true, List.of()));
    }

    /**
     * A random event id and the current time give a fresh, unexpired notification.
     */
    protected static EventNotificationDTO notification(UUID serverUuid, int triggerId) {
        return notification(serverUuid, ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE), triggerId,
                System.currentTimeMillis());
    }

    /** Makes the Fusion API answer this trigger's lookups with the given actions. */
    protected static void fusionAnswers(int triggerId, Object... actions) {
        try {
            // Serializes the actions as one JSON array. A second call for the same trigger queues
            // behind the first rather than replacing it.
            SERVER.reply(lookupPath(triggerId), 200, JSON.writeValueAsString(List.of(actions)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static String lookupPath(int triggerId) {
        return "/api/service/eta/triggers/" + triggerId + "/action-lookup";
    }

    protected static Map<String, Object> webhook(String method, String url, Map<String, Object> extra) {
        // Copied into a HashMap because Map.of is immutable and rejects nulls; the copy lets
        // extras such as headers, payload or queryParams be merged in.
        Map<String, Object> executionData = new HashMap<>(Map.of("httpMethod", method, "url", url));
        if (extra != null) {
            executionData.putAll(extra);
        }
        // GET gives get_webhook and any other method gives post_webhook. A fresh random actionId
        // keeps built actions from sharing throttle rows, which are keyed by action id.
        return Map.of("actionType", method.equals("GET") ? "get_webhook" : "post_webhook",
                "actionId", UUID.randomUUID().toString(), "executionData", executionData);
    }

    /** Each action row of this server's notifications: action_type, status and the two metadata texts. */
    protected List<Map<String, Object>> actionRows(UUID serverUuid) {
        // Rows are ordered by time_stamp_ms, then event_id, which is the order that tests using
        // containsExactly depend on. The inner joins mean a notification without actions adds no
        // row.
        return jdbc.queryForList("SELECT t.action_type, r.status, t.metadata::text AS action, r.metadata::text AS result"
                + " FROM action_taken t JOIN action_result r ON r.action_taken_id = t.id"
                + " JOIN event_notification n ON n.id = t.event_notification_id"
                + " WHERE n.orchid_id = ? ORDER BY t.time_stamp_ms, n.event_id", serverUuid);
    }

    protected List<Map<String, Object>> awaitActionRows(UUID serverUuid, int count) {
        // Polls for up to 20 seconds until at least count rows exist, then queries once more, so
        // the result includes rows that arrived after the last poll.
        await().atMost(Duration.ofSeconds(20)).until(() -> actionRows(serverUuid).size() >= count);
        return actionRows(serverUuid);
    }

    /** Loopback HTTP server that records every request and answers each path as it was told. */
    public static final class LoopbackServer {

        /**
         * Stores the raw query and the full request body, read before the reply is written.
         */
        public record Request(String method, String path, String query, Headers headers, byte[] body) {
            public String bodyText() {
                return new String(body, StandardCharsets.UTF_8);
            }
        }

        private record Reply(int status, String body, Map<String, String> headers) {
        }

        private final HttpServer server;
        /**
         * Replies are keyed by exact path, without the query string. CopyOnWriteArrayList lets the
         * server thread remove heads while tests append.
         */
        private final Map<String, List<Reply>> replies = new ConcurrentHashMap<>();
        private final List<Request> requests = new CopyOnWriteArrayList<>();

        LoopbackServer() {
            try {
                // Port 0 lets the system choose a free port. A backlog of 0 uses the system
                // default.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", exchange -> {
                try (exchange) {
                    String path = exchange.getRequestURI().getPath();
                    requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                            exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
                    // A path never configured answers 200 with no body. For 500 then 200 queued on
                    // one path, the first request gets 500 and every later one gets 200.
                    List<Reply> queued = replies.getOrDefault(path, List.of());
                    Reply reply = queued.isEmpty() ? new Reply(200, "", Map.of())
                            : queued.size() == 1 ? queued.get(0) : queued.remove(0);
                    // Reply headers such as Location are set first, then Content-Type is forced to
                    // application/json over any that the reply gave.
                    reply.headers().forEach(exchange.getResponseHeaders()::set);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
                    // A length of -1 tells HttpServer that no body follows; writing the empty
                    // array afterwards sends nothing.
                    exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
                    exchange.getResponseBody().write(body);
                }
            });
            server.start();
        }

        public String url(String path) {
            // The path is appended as given, so a caller may add a query string after it.
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        /** Answers the path with this reply; several calls queue replies, and the last one repeats. */
        public void reply(String path, int status, String body, Map<String, String> headers) {
            // computeIfAbsent creates each path's list atomically, so concurrent setup calls
            // append to the same list.
            replies.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(new Reply(status, body, headers));
        }

        public void reply(String path, int status, String body) {
            reply(path, status, body, Map.of());
        }

        public List<Request> requests(String path) {
            // Filters on the exact path, ignoring the query. It returns a mutable copy that later
            // requests do not change.
            return new ArrayList<>(requests.stream().filter(request -> request.path().equals(path)).toList());
        }
    }
}
