package com.melsalor.fusioneta.actions.handlers;

import com.melsalor.fusioneta.actions.ActionHandler;
import com.melsalor.fusioneta.actions.ActionResult;
import com.melsalor.fusioneta.actions.ActionType;
import com.melsalor.fusioneta.actions.WebhookAddressBlocklist;
import com.melsalor.fusioneta.actions.dto.ActionExecutionDataDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.WebhookExecutionDataDTO;
import com.melsalor.fusioneta.utility.logging.EtaLoggerUtil;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Shared base for webhook dispatchers. Concrete subclasses are matched to a single HTTP method and
 * perform the wire-level send; this class owns the blocklist check, logging, request building, and
 * response handling.
 */
public abstract class AbstractWebhookAction implements ActionHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractWebhookAction.class);

  protected final RestClient restClient;
  protected final WebhookSigner webhookSigner;
  protected final WebhookAddressBlocklist blocklist;

  protected AbstractWebhookAction(
      RestClient restClient, WebhookSigner webhookSigner, WebhookAddressBlocklist blocklist) {
    this.restClient = restClient;
    this.webhookSigner = webhookSigner;
    this.blocklist = blocklist;
  }

  @Override
  public final boolean supports(ActionType actionType, HttpMethod httpMethod) {
    // This is final, so subclasses match only through method(). A null actionType never matches.
    // method() must not return null, because equals is called on it.
    return actionType != null && actionType.isWebhook() && method().equals(httpMethod);
  }

  @Override
  public final ActionResult execute(EventNotificationDTO message, ActionExecutionDataDTO data) {
    // The cast, URI building and blocklist check run outside the try. Their exceptions reach the
    // caller rather than becoming a failure result.
    WebhookExecutionDataDTO webhookData = (WebhookExecutionDataDTO) data;
    URI uri = buildUri(webhookData);
    // The check runs on the final URI, query params included, before any request is sent.
    Optional<String> reason = blocklist.findBlockReason(uri);
    if (reason.isPresent()) {
      LOGGER.warn(
          "{} Webhook {} to {} blocked by policy: {}.",
          EtaLoggerUtil.getServerEventTriggerTag(message),
          method(),
          uri,
          reason.get());
      return ActionResult.blocked(reason.get());
    }
    LOGGER.info(
        "{} Sending {} webhook to {}.",
        EtaLoggerUtil.getServerEventTriggerTag(message),
        method(),
        uri);
    try {
      ResponseEntity<Void> response = sendRequest(uri, webhookData);
      // A 3xx that reaches here is reported as blocked, not success. Its target never passed the
      // blocklist check.
      if (response.getStatusCode().is3xxRedirection()) {
        String blockedReason = describeRedirect(response);
        LOGGER.warn(
            "{} Webhook {} to {} blocked by policy: {}.",
            EtaLoggerUtil.getServerEventTriggerTag(message),
            method(),
            uri,
            blockedReason);
        return ActionResult.blocked(blockedReason);
      }
      LOGGER.debug("{} Webhook {} succeeded.", EtaLoggerUtil.getServerEventTriggerTag(message), method());
      return ActionResult.success();
    } catch (Exception e) {
      // Status errors log only the code, and other exceptions log their message. The stack trace
      // is logged only at trace level.
      if (e instanceof HttpStatusCodeException httpError) {
        LOGGER.error(
            "{} Webhook {} failed: {}",
            EtaLoggerUtil.getServerEventTriggerTag(message),
            method(),
            httpError.getStatusCode());
      } else {
        LOGGER.error(
            "{} Webhook {}: {}",
            EtaLoggerUtil.getServerEventTriggerTag(message),
            method(),
            e.getMessage());
      }

      LOGGER.trace(
          "{} Webhook {} failure stack trace:",
          EtaLoggerUtil.getServerEventTriggerTag(message),
          method(),
          e);
      return ActionResult.failure(e.getMessage());
    }
  }

  /** The HTTP method this dispatcher serves; used to match inbound work. */
  protected abstract HttpMethod method();

  /**
   * Send the request and return the response. Implementations decide what wire call to make.
   * Exceptions propagate up to {@link #execute}, which logs and returns a failure result.
   */
  protected abstract ResponseEntity<Void> sendRequest(URI uri, WebhookExecutionDataDTO data);

  /**
   * Example: a 302 with Location /next gives "302 redirect to /next was not followed".
   */
  private static String describeRedirect(ResponseEntity<Void> response) {
    String location = response.getHeaders().getFirst(HttpHeaders.LOCATION);
    int statusCode = response.getStatusCode().value();
    return location == null
        ? "%d redirect with no Location header was not followed".formatted(statusCode)
        : "%d redirect to %s was not followed".formatted(statusCode, location);
  }

  /** Adds every name/values pair the user configured. */
  protected static void applyHeaders(
      HttpHeaders httpHeaders, Map<String, List<String>> headersToAdd) {
    if (headersToAdd != null) {
      // addAll appends rather than replaces, so a name already set keeps its earlier values as
      // well.
      headersToAdd.forEach(httpHeaders::addAll);
    }
  }

  /** Encode {@code payload} as UTF-8 (or charset from {@code headers}), add signature headers, and return the body.  */
  protected byte[] signBody(HttpHeaders headers, String payload) {
    // The signature covers exactly these bytes, so the body must not be re-encoded after signing.
    // Content-Type must be set before this call, because its charset picks the encoding.
    byte[] body = encodeBody(headers, payload);
    webhookSigner.sign(headers, body);
    return body;
  }

  private static final byte[] NO_BODY = new byte[0];

  /**
   * A null payload yields a shared empty array, which is still signed.
   */
  private static byte[] encodeBody(HttpHeaders headers, String payload) {
    if (payload == null) {
      return NO_BODY;
    }
    MediaType contentType = headers.getContentType();
    // Example: "text/plain;charset=ISO-8859-1" encodes as ISO-8859-1. No content type, or one
    // without a charset, falls back to UTF-8.
    Charset charset = contentType == null ? null : contentType.getCharset();
    if (charset == null) {
      charset = StandardCharsets.UTF_8;
    }
    return payload.getBytes(charset);
  }

  /** Builds the final URI with each query param appended via {@code queryParam}. */
  private static URI buildUri(WebhookExecutionDataDTO data) {
    UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(data.url());
    Map<String, List<String>> queryParams = data.queryParams();
    Map<String, String> values = new HashMap<>();
    if (queryParams != null) {
      // Each list value becomes its own name=value pair, appended after any query already in the
      // URL. A value goes in as a URI variable named v0, v1, ...
      queryParams.forEach((name, list) -> builder.queryParam(name, list == null ? null
          : list.stream().map(value -> value == null ? null : variable(values, value)).toList()));
    }
    // The URL is percent-encoded here by encode(), and each variable in full when it is expanded,
    // so a "+" in a value is sent as %2B rather than read as a space.
    return builder.encode().buildAndExpand(values).toUri();
  }

  private static String variable(Map<String, String> values, String value) {
    String name = "v" + values.size();
    values.put(name, value);
    return "{" + name + "}";
  }
}
