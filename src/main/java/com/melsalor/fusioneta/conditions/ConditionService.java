package com.melsalor.fusioneta.conditions;

import com.melsalor.fusion.llm.LlmImage;
import com.melsalor.fusion.llm.condition.ConditionResult;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.conditions.dto.ConditionDto;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class ConditionService {

    // Stub: no frame is fetched yet.
    public LlmImage fetchFrame(EventNotificationDTO message) {
        return null;
    }

    // Stub: returns no results. Results are keyed by condition id.
    public Map<UUID, ConditionResult> evaluateConditions(EventNotificationDTO message,
                                                          List<ConditionDto> conditions) {
        return Map.of();
    }
}
