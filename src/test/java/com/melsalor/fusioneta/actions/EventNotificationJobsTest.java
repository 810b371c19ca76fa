/*
 * Publishes notifications to the real notification queue and waits for the listener's action rows.
 * It then inspects what the loopback server and an in-process GreenMail SMTP server received. The
 * webhook tests verify the lookup's bearer token and body, and the method, body, headers, query
 * and HMAC signature of the call that was sent. The email test checks delivery and that the stored
 * action hides the SMTP password.
 */
package com.melsalor.fusioneta.actions;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.melsalor.fusioneta.EtaApplicationTest;
import com.melsalor.fusioneta.EtaApplicationTest.LoopbackServer.Request;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Each action kind, published to the real queue and run end to end. */
class EventNotificationJobsTest extends EtaApplicationTest {

    /**
     * JUnit starts it on a free port for this class, and the email action is pointed at that port.
     */
    @RegisterExtension
    static final GreenMailExtension GREEN_MAIL = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Test
    void postWebhookIsLookedUpSignedAndSent() throws Exception {
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        String path = "/hook/" + server;
        // headers maps a name to a list of values, and payload is sent verbatim as the body.
        fusionAnswers(trigger, webhook("POST", SERVER.url(path), Map.of(
                "headers", Map.of("X-Custom", List.of("one")), "payload", "{\"event\":\"motion\"}")));

        rabbitTemplate.convertAndSend(notificationQueue, notification(server, trigger));

        assertThat(awaitActionRows(server, 1)).singleElement()
                .satisfies(row -> assertThat(row).containsEntry("action_type", "post_webhook").containsEntry("status", "SUCCESS"));
        Request lookup = SERVER.requests(lookupPath(trigger)).get(0);
        // Strips the Bearer prefix. If the lookup carried no Authorization header, getFirst
        // returns null and this line fails.
        String token = lookup.headers().getFirst("Authorization").substring("Bearer ".length());
        // Throws unless the token is signed with the shared secret, from fusion-eta and not expired.
        Jwts.parser().verifyWith(Keys.hmacShaKeyFor(Decoders.BASE64.decode(SHARED_SECRET)))
                .requireIssuer("fusion-eta").build().parseSignedClaims(token);
        // The lookup body names the server as orchidId and carries camera id 7 from the
        // notification's detection info.
        JsonNode lookupBody = JSON.readTree(lookup.body());
        assertThat(lookupBody.path("orchidId").asText()).isEqualTo(server.toString());
        assertThat(lookupBody.path("cameraId").asInt()).isEqualTo(7);

        Request sent = SERVER.requests(path).get(0);
        assertThat(sent.method()).isEqualTo("POST");
        assertThat(sent.bodyText()).isEqualTo("{\"event\":\"motion\"}");
        // The Content-Type of the webhook request itself, not of the loopback reply.
        assertThat(sent.headers().getFirst("Content-Type")).isEqualTo("application/json");
        assertThat(sent.headers().getFirst("X-Custom")).isEqualTo("one");
        assertSigned(sent);
    }

    @Test
    void getWebhookAppendsEncodedQueryParametersAndSignsAnEmptyBody() throws Exception {
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        String path = "/hook/" + server;
        // The URL already has a query, so the parameters are appended after it, with each value
        // repeated under its name.
        fusionAnswers(trigger, webhook("GET", SERVER.url(path) + "?fixed=1",
                Map.of("queryParams", Map.of("text", List.of("motion on camera 7", "UTC+02:00")))));

        rabbitTemplate.convertAndSend(notificationQueue, notification(server, trigger));

        assertThat(awaitActionRows(server, 1).get(0)).containsEntry("action_type", "get_webhook").containsEntry("status", "SUCCESS");
        Request sent = SERVER.requests(path).get(0);
        assertThat(sent.method()).isEqualTo("GET");
        // Values are percent-encoded with %20 for a space and %2B for a plus, so a literal + is
        // not read back as a space.
        assertThat(sent.query()).isEqualTo("fixed=1&text=motion%20on%20camera%207&text=UTC%2B02%3A00");
        // A GET sends no body, yet it is still signed, over the timestamp and an empty body.
        assertThat(sent.body()).isEmpty();
        assertSigned(sent);
    }

    @Test
    void emailIsSentOverTheActionsSmtpServerAndStoredWithoutItsPassword() throws Exception {
        // Registers the login that the action's smtpServer supplies.
        GREEN_MAIL.setUser("eta", "smtp-password");
        UUID server = UUID.randomUUID();
        int trigger = newTriggerId();
        fusionAnswers(trigger, Map.of("actionType", "send_email", "actionId", UUID.randomUUID().toString(), "executionData", Map.of(
                "fromEmail", "eta@example.com", "toEmailList", List.of("to@example.com"), "ccEmailList", List.of("cc@example.com"),
                "bccEmailList", List.of("bcc@example.com"), "subject", "Motion", "mimeType", "text/html",
                "messageBody", "<p>camera 7</p>", "smtpServer", Map.of("server", "127.0.0.1:" + GREEN_MAIL.getSmtp().getPort(),
                        "enableTls", false, "username", "eta", "password", "smtp-password"))));

        rabbitTemplate.convertAndSend(notificationQueue, notification(server, trigger));

        Map<String, Object> row = awaitActionRows(server, 1).get(0);
        assertThat(row).containsEntry("action_type", "send_email").containsEntry("status", "SUCCESS");
        // The stored action metadata keeps its structure but replaces the password with eight
        // asterisks, and the raw password appears nowhere in it.
        assertThat(JSON.readTree((String) row.get("action")).at("/executionData/smtpServer/password").asText()).isEqualTo("********");
        assertThat((String) row.get("action")).doesNotContain("smtp-password");
        MimeMessage[] received = GREEN_MAIL.getReceivedMessages();
        assertThat(received).hasSize(3); // one copy for each of to, cc and bcc
        MimeMessage mail = received[0];
        assertThat(mail.getSubject()).isEqualTo("Motion");
        assertThat(mail.getRecipients(RecipientType.TO)[0].toString()).isEqualTo("to@example.com");
        assertThat(mail.getRecipients(RecipientType.CC)[0].toString()).isEqualTo("cc@example.com");
        assertThat(mail.getContentType()).startsWith("text/html");
        assertThat(mail.getContent().toString()).isEqualTo("<p>camera 7</p>");
    }

    /**
     * Recomputes HMAC-SHA256, keyed with HMAC_KEY, over the X-Fusion-Timestamp value, a dot and
     * then the raw body bytes. It compares the lowercase hex digest with X-Fusion-Signature. For a
     * GET the body is empty, so only the timestamp and the dot are signed.
     */
    static void assertSigned(Request sent) throws Exception {
        String timestamp = sent.headers().getFirst("X-Fusion-Timestamp");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update((timestamp + ".").getBytes(StandardCharsets.UTF_8));
        String expected = HexFormat.of().formatHex(mac.doFinal(sent.body()));
        assertThat(sent.headers().getFirst("X-Fusion-Signature")).isEqualTo(expected);
    }
}
