/*
 * One rendered action tied to its workflow, with execution data whose class Jackson picks from the
 * sibling actionType value.
 */
package com.melsalor.fusioneta.actions.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melsalor.fusioneta.actions.ActionType;

import java.util.UUID;

/** A single rendered action. */
public record RenderedActionDto(
    UUID actionId,
    UUID workflowId,
    ActionType actionType,
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "actionType",
            defaultImpl = Void.class)
        @JsonSubTypes({
          /**
           * Both webhook type names share one data class; an actionType missing from this list
           * gives null executionData through the Void default.
           */
          @JsonSubTypes.Type(value = WebhookExecutionDataDTO.class, name = "post_webhook"),
          @JsonSubTypes.Type(value = WebhookExecutionDataDTO.class, name = "get_webhook"),
          @JsonSubTypes.Type(value = EmailExecutionDataDTO.class, name = "send_email")
        })
        ActionExecutionDataDTO executionData) {}
