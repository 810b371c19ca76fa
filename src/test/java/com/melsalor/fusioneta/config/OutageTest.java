/*
 * Runs notifications through the whole running service to check failure handling. A Fusion action
 * lookup answering 503 is retried inside the listener, requeued once retries are spent, and the
 * action runs once when Fusion answers. A message that no retry can cure is rejected after its
 * first attempt. ActionRouter.handleActionRequest turns an outage into expiry only for a
 * redelivered notification that is already too old. Standard output is captured so the retry log
 * lines can be read.
 */
package com.melsalor.fusioneta.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.melsalor.fusioneta.EtaApplicationTest;
import com.melsalor.fusioneta.actions.ActionRouter;
import com.melsalor.fusioneta.actions.DependencyUnavailableException;
import com.melsalor.fusioneta.actions.ExpiredNotificationException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Outages retried and requeued, and failures that can never succeed discarded, through the running service. */
@ExtendWith(OutputCaptureExtension.class)
class OutageTest extends EtaApplicationTest {

    @Autowired
    private ActionRouter actionRouter;

    @Test
    void aFusionOutageIsRetriedThenRequeuedAndTheActionRunsOnceWhenFusionIsBack() {
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        String path = "/after-outage/" + server;
        for (int attempt = 0; attempt < 3; attempt++) {
            SERVER.reply(lookupPath(trigger), 503, "");
        }
        fusionAnswers(trigger, webhook("POST", SERVER.url(path), null));

        rabbitTemplate.convertAndSend(notificationQueue, notification(server, trigger));

        assertThat(awaitActionRows(server, 1).get(0)).containsEntry("status", "SUCCESS");
        // during(1s) requires the count to stay at one for a whole second, so a late redelivery
        // running the action again would fail the test.
        await().during(Duration.ofSeconds(1)).atMost(Duration.ofSeconds(3)).until(() -> actionRows(server).size() == 1);
        assertThat(SERVER.requests(lookupPath(trigger))).hasSize(4);
        assertThat(SERVER.requests(path)).hasSize(1);
    }

    @Test
    void aNotificationThatCanNeverSucceedIsDiscardedWithoutRetry(CapturedOutput output) {
        String marker = UUID.randomUUID().toString();
        MessageProperties properties = new MessageProperties();
        properties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
        // The body has a type but no payload, so handling fails with a NullPointerException. The
        // random marker picks this message's lines out of shared log output.
        String body = "{\"type\":\"event-notification\",\"marker\":\"" + marker + "\"}";

        rabbitTemplate.send(notificationQueue, new Message(body.getBytes(StandardCharsets.UTF_8), properties));

        await().atMost(Duration.ofSeconds(10)).until(() -> output.getOut().contains("discarding without requeue. reason=NullPointerException"));
        // The regex cannot cross a closing bracket, so the marker must sit inside the same
        // bracketed message text. Seeing attempt 1 but not attempt 2 proves the failure skipped
        // the retry loop.
        assertThat(output.getOut()).containsPattern("Attempt 1 of 3 failed for message\\[[^\\]]*" + marker)
                .doesNotContainPattern("Attempt 2 of 3 failed for message\\[[^\\]]*" + marker);
    }

    @Test
    void aRedeliveredExpiredNotificationMeetingAnOutageExpiresInsteadOfRetryingAgain() {
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        SERVER.reply(lookupPath(trigger), 503, "");
        // Ten seconds past the latency limit, in epoch milliseconds: were MAX_LATENCY_SECONDS 60,
        // this would be 70000 ms ago.
        long old = System.currentTimeMillis() - (MAX_LATENCY_SECONDS + 10) * 1000L;

        // On first delivery the old notification still surfaces the outage, so age alone does not
        // expire it.
        assertThatThrownBy(() -> actionRouter.handleActionRequest(notification(server, 1, trigger, old), false))
                .isInstanceOf(DependencyUnavailableException.class).hasMessageStartingWith("Fusion is unavailable");
        assertThatThrownBy(() -> actionRouter.handleActionRequest(notification(server, 1, trigger, old), true))
                .isInstanceOf(ExpiredNotificationException.class).hasCauseInstanceOf(DependencyUnavailableException.class);
        // A fresh timestamp with the flag true still gives the outage, so only old age together
        // with the flag expires a notification.
        assertThatThrownBy(() -> actionRouter.handleActionRequest(notification(server, 2, trigger, System.currentTimeMillis()), true))
                .isInstanceOf(DependencyUnavailableException.class);
    }
}
