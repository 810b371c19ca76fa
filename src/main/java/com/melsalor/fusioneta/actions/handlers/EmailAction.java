/*
 * Sends an email action. execute first checks that the data is email data with an SMTP server and
 * at least one To recipient. It then builds a mail sender for that server, assembles a MIME
 * message and sends it. Every outcome, including send exceptions, comes back as an ActionResult
 * rather than being thrown. supports matches only the SEND_EMAIL type and ignores the HTTP method.
 * A new sender is built on each call from that message's own SMTP settings, so no sender is shared
 * between calls.
 */
package com.melsalor.fusioneta.actions.handlers;

import com.melsalor.fusioneta.actions.ActionHandler;
import com.melsalor.fusioneta.actions.ActionResult;
import com.melsalor.fusioneta.actions.ActionType;
import com.melsalor.fusioneta.actions.dto.ActionExecutionDataDTO;
import com.melsalor.fusioneta.actions.dto.EmailExecutionDataDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.utility.logging.EtaLoggerUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class EmailAction implements ActionHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmailAction.class);
  private static final String HTML_MIME_TYPE = "text/html";

  private final MailSenderFactory mailSenderFactory;

  public EmailAction(MailSenderFactory mailSenderFactory) {
    this.mailSenderFactory = mailSenderFactory;
  }

  @Override
  public boolean supports(ActionType actionType, HttpMethod httpMethod) {
    return actionType == ActionType.SEND_EMAIL;
  }

  @Override
  public ActionResult execute(EventNotificationDTO message, ActionExecutionDataDTO data) {
    Integer triggerId = message.payload().triggerId();
    // A non-email payload, such as webhook data routed here, fails with a result instead of a
    // ClassCastException; null data also lands here because instanceof is false for null.
    if (!(data instanceof EmailExecutionDataDTO emailData)) {
      LOGGER.error(
          "{} Email action received non-email execution data; cannot send.",
          EtaLoggerUtil.getServerEventTriggerTag(message));
      return ActionResult.failure(
          String.format(
              "Email action for trigger %d received non-email execution data; cannot send.",
              triggerId));
    }
    // Checked before the try so a missing server or empty To list never reaches the factory; CC
    // and BCC may be empty or null.
    if (emailData.smtpServer() == null || CollectionUtils.isEmpty(emailData.toEmailList())) {
      LOGGER.error(
          "{} Email action is missing an SMTP server or recipients; cannot send.",
          EtaLoggerUtil.getServerEventTriggerTag(message));
      return ActionResult.failure("Missing SMTP server or recipients.");
    }
    try {
      // Failures in building the sender (for example an unparsable server string), in assembling
      // the message and in sending all end up in the catch below.
      JavaMailSender mailSender = mailSenderFactory.build(emailData.smtpServer());
      MimeMessage mimeMessage = buildMessage(mailSender, emailData);
      LOGGER.info(
          "{} Sending email to {} {}.",
          EtaLoggerUtil.getServerEventTriggerTag(message),
          emailData.toEmailList().size(),
          emailData.toEmailList().size() == 1 ? "recipient" : "recipients");
      mailSender.send(mimeMessage);
      LOGGER.debug("{} Email send succeeded.", EtaLoggerUtil.getServerEventTriggerTag(message));
      return ActionResult.success();
    } catch (Exception e) {
      LOGGER.error(
          "{} Email send failed: {}.", EtaLoggerUtil.getServerEventTriggerTag(message), e.toString());
      LOGGER.trace(
          "{} Email send failure stack trace:", EtaLoggerUtil.getServerEventTriggerTag(message), e);
      return ActionResult.failure(e.getMessage());
    }
  }

  private static MimeMessage buildMessage(
      JavaMailSender mailSender, EmailExecutionDataDTO emailData) throws MessagingException {
    MimeMessage message = mailSender.createMimeMessage();
    // false makes the message non-multipart; UTF-8 applies to the subject, addresses and body
    // text.
    MimeMessageHelper helper =
        new MimeMessageHelper(message, false, StandardCharsets.UTF_8.name());
    helper.setFrom(emailData.fromEmail());
    helper.setTo(emailData.toEmailList().toArray(new String[0]));
    if (!CollectionUtils.isEmpty(emailData.ccEmailList())) {
      helper.setCc(emailData.ccEmailList().toArray(new String[0]));
    }
    if (!CollectionUtils.isEmpty(emailData.bccEmailList())) {
      helper.setBcc(emailData.bccEmailList().toArray(new String[0]));
    }
    helper.setSubject(emailData.subject());
    // The body is sent as HTML only when mimeType equals text/html ignoring case; any other value,
    // including null, sends plain text.
    helper.setText(emailData.messageBody(), HTML_MIME_TYPE.equalsIgnoreCase(emailData.mimeType()));
    return message;
  }
}
