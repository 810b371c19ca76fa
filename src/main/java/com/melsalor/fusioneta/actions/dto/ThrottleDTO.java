package com.melsalor.fusioneta.actions.dto;

import com.melsalor.fusioneta.actions.ThrottleScope;

/**
 * Throttle config DTO used inside {@link ActionExecutionDTO}.
 */
public record ThrottleDTO(long intervalMs, ThrottleScope scope) {}
