package com.melsalor.fusioneta.actions.dto;

import java.util.Map;
import java.util.UUID;

/**
 * One candidate action in a render request, with the values extracted for its template.
 */
public record ActionTemplateRenderItemDto(
    UUID actionId, UUID workflowId, Map<String, String> extractedValues) {}
