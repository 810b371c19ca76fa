package com.melsalor.fusioneta.actions.handlers;

import com.melsalor.fusioneta.actions.dto.SmtpServerDTO;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Properties;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Component;

/**
 * Builds a per-call {@link JavaMailSender} from an {@link SmtpServerDTO}. Port defaults to
 * {@value #DEFAULT_SMTP_PORT} when the {@code server} string omits one. {@link #applyProperties}
 * copies every entry of the user's {@code advanced} map into the mail properties, then sets
 * STARTTLS from {@code enableTls} and the connection/read timeouts unless {@code advanced} already
 * set those keys.
 */
@Component
public class MailSenderFactory {

  private static final int DEFAULT_SMTP_PORT = 587;
  private static final String STARTTLS_PROP = "mail.smtp.starttls.enable";
  private static final String CONNECTION_TIMEOUT_PROP = "mail.smtp.connectiontimeout";
  private static final String READ_TIMEOUT_PROP = "mail.smtp.timeout";
  private static final String DEFAULT_TIMEOUT_MS = "10000";

  public JavaMailSender build(SmtpServerDTO smtp) throws URISyntaxException {
    URI smtpServerURI = parseHostPort(smtp.server());
    JavaMailSenderImpl sender = new JavaMailSenderImpl();
    sender.setHost(smtpServerURI.getHost());
    sender.setPort(smtpServerURI.getPort());
    sender.setUsername(smtp.username());
    sender.setPassword(smtp.password());

    applyProperties(sender.getJavaMailProperties(), smtp);
    return sender;
  }

  private static URI parseHostPort(String server) throws URISyntaxException {
    // A placeholder scheme makes URI parse "host:port" as an authority. Example: "smtp.host" gets
    // port 587, and "smtp.host:465" keeps 465.
    URI serverURI = new URI("noscheme://" + server);
    if (serverURI.getPort() == -1) {
      serverURI = new URI("noscheme://" + server + ":" + DEFAULT_SMTP_PORT);
    }
    return serverURI;
  }

  private static void applyProperties(Properties properties, SmtpServerDTO smtp) {
    Map<String, Object> advanced = smtp.advanced();
    if (advanced != null) {
      // Values are stored via String.valueOf, so a null value becomes the text "null".
      advanced.forEach((k, v) -> properties.setProperty(k, String.valueOf(v)));
    }
    // putIfAbsent lets advanced override STARTTLS and both timeouts. Each timeout otherwise
    // defaults to 10 seconds.
    properties.putIfAbsent(STARTTLS_PROP, String.valueOf(smtp.enableTls()));
    properties.putIfAbsent(CONNECTION_TIMEOUT_PROP, DEFAULT_TIMEOUT_MS);
    properties.putIfAbsent(READ_TIMEOUT_PROP, DEFAULT_TIMEOUT_MS);
  }
}
