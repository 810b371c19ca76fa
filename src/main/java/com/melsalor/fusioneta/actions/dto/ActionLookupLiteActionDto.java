/*
 * Holds one action's id, type and throttle setting for lightweight lookups.
 */
package com.melsalor.fusioneta.actions.dto;

import com.melsalor.fusioneta.actions.ActionType;

import java.util.UUID;

public record ActionLookupLiteActionDto(
    UUID actionId, ActionType actionType, ThrottleDTO throttle) {}
