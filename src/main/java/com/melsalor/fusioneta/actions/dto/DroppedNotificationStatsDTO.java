/*
 * Counts of dropped notifications per trigger within one time window.
 */
package com.melsalor.fusioneta.actions.dto;

import java.util.List;

public record DroppedNotificationStatsDTO(
    TimeWindowDTO timeWindow, List<TriggerDropCountDTO> triggers) {}
