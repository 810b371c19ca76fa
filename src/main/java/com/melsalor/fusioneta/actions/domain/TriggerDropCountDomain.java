package com.melsalor.fusioneta.actions.domain;

import java.util.UUID;

/**
 * The per-trigger drop tally for a digest window.
 */
public record TriggerDropCountDomain(
        UUID id,
        Integer triggerId,
        Integer droppedCount) {
}
