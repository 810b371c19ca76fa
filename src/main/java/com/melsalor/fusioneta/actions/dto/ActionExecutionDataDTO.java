package com.melsalor.fusioneta.actions.dto;

/**
 * Marker for the fully-rendered execution payload an {@link ActionExecutionDTO} carries. Permits:
 *
 * <ul>
 *   <li>{@link WebhookExecutionDataDTO} — rendered URL, headers, payload
 *   <li>{@link EmailExecutionDataDTO} — rendered envelope fields + smtp config
 * </ul>
 */
public sealed interface ActionExecutionDataDTO
    permits WebhookExecutionDataDTO, EmailExecutionDataDTO {}
