/*
 * Response listing actions with throttles, conditions, and workflows linking each condition to
 * action ids.
 */
package com.melsalor.fusioneta.actions.dto;

import com.melsalor.fusioneta.conditions.dto.ConditionDto;

import java.util.List;

public record ActionThrottleConditionResponseDto(
    List<ActionLookupLiteActionDto> actions,
    List<ConditionDto> conditions,
    List<WorkflowConditionActionsDto> workflows) {}
