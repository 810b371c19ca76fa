/*
 * A condition given to ConditionService, whose results are keyed by this id: prompt, pass criteria
 * and fields to extract.
 */
package com.melsalor.fusioneta.conditions.dto;

import java.util.List;
import java.util.UUID;

public record ConditionDto(UUID id, String name, String prompt,
                            ConditionCriteriaDto passCriteria,
                            List<ConditionExtractedFieldDto> extractedFields) {
}
