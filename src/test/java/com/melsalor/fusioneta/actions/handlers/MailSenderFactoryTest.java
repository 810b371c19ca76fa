/*
 * Checks how MailSenderFactory.build turns an SmtpServerDTO into a JavaMailSenderImpl. The host
 * and an optional port are split out of the server string, with 587 when no port is given.
 * STARTTLS is set from the TLS flag, connection and read timeouts default to 10000 ms, and
 * advanced properties override any default.
 */
package com.melsalor.fusioneta.actions.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import com.melsalor.fusioneta.actions.dto.SmtpServerDTO;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mail.javamail.JavaMailSenderImpl;

class MailSenderFactoryTest {

    /**
     * The cast is needed because build returns a more general mail sender type; only the server,
     * TLS flag and advanced map vary here.
     */
    private static JavaMailSenderImpl build(String server, boolean enableTls, Map<String, Object> advanced) throws Exception {
        return (JavaMailSenderImpl) new MailSenderFactory().build(new SmtpServerDTO(server, enableTls, null, "smtp", null, null, advanced));
    }

    @Test
    void starttlsFollowsEnableTlsAndAdvancedSettingsWinOverTheDefaults() throws Exception {
        JavaMailSenderImpl plain = build("smtp.example.com", false, null);
        JavaMailSenderImpl tls = build("smtp.example.com", true, null);
        // Advanced settings turn STARTTLS off even though TLS is enabled, and the Integer 2500 is
        // read back as the String "2500". The connection timeout it leaves out keeps its default.
        JavaMailSenderImpl tuned = build("smtp.example.com:465", true, Map.of("mail.smtp.timeout", 2500, "mail.smtp.starttls.enable", "false"));

        assertThat(plain.getPort()).isEqualTo(587);
        assertThat(plain.getJavaMailProperties()).containsEntry("mail.smtp.starttls.enable", "false")
                .containsEntry("mail.smtp.connectiontimeout", "10000").containsEntry("mail.smtp.timeout", "10000");
        assertThat(tls.getJavaMailProperties()).containsEntry("mail.smtp.starttls.enable", "true");
        assertThat(tuned.getHost()).isEqualTo("smtp.example.com");
        assertThat(tuned.getPort()).isEqualTo(465);
        assertThat(tuned.getJavaMailProperties()).containsEntry("mail.smtp.starttls.enable", "false")
                .containsEntry("mail.smtp.timeout", "2500").containsEntry("mail.smtp.connectiontimeout", "10000");
    }
}
