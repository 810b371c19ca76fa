/*
 * Pass criteria for a condition; both fields are boxed, so either can be null.
 */
package com.melsalor.fusioneta.conditions.dto;

import java.math.BigDecimal;

public record ConditionCriteriaDto(Boolean answer, BigDecimal minConfidence) {
}
