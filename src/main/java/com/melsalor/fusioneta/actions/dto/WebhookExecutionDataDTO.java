package com.melsalor.fusioneta.actions.dto;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * Rendered webhook execution payload. Serves both {@code post_webhook} and {@code get_webhook}
 * action types.
 */
public record WebhookExecutionDataDTO(
    HttpMethod httpMethod,
    String url,
    Map<String, List<String>> queryParams,
    Map<String, List<String>> headers,
    String payload)
    implements ActionExecutionDataDTO {}
