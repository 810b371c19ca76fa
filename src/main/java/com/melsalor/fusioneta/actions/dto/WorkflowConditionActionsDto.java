package com.melsalor.fusioneta.actions.dto;

import java.util.List;
import java.util.UUID;

/**
 * A workflow, its condition, and the IDs of the actions linked to it.
 */
public record WorkflowConditionActionsDto(UUID workflowId, UUID conditionId, List<UUID> actionIds) {}
