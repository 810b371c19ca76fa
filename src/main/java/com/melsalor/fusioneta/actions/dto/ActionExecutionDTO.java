/*
 * Holds an action's type, id and throttle settings with its rendered execution data, whose
 * concrete class Jackson picks from the sibling actionType value.
 */
package com.melsalor.fusioneta.actions.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melsalor.fusioneta.actions.ActionType;

import java.util.UUID;

/**
 * Payload identifying an action to execute and the fully-rendered data it needs.
 */
public record ActionExecutionDTO(
    ActionType actionType,
    UUID actionId,
    ThrottleDTO throttle,
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "actionType",
            defaultImpl = Void.class)
        @JsonSubTypes({
          /**
           * Both webhook names share one data class; an actionType not listed here gives null
           * executionData through the Void default.
           */
          @JsonSubTypes.Type(value = WebhookExecutionDataDTO.class, name = "post_webhook"),
          @JsonSubTypes.Type(value = WebhookExecutionDataDTO.class, name = "get_webhook"),
          @JsonSubTypes.Type(value = EmailExecutionDataDTO.class, name = "send_email")
        })
        ActionExecutionDataDTO executionData) {}
