/*
 * Pairs an extracted-field key with the prompt used for that field.
 */
package com.melsalor.fusioneta.conditions.dto;

public record ConditionExtractedFieldDto(String key, String prompt) {
}
