/*
 * Request body for a lightweight action lookup that carries only schedule ids.
 */
package com.melsalor.fusioneta.actions.dto;

import java.util.List;

public record ActionLookupLitePostDto(List<Integer> scheduleIds) {}
