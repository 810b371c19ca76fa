package com.melsalor.fusioneta.actions;

import com.melsalor.fusioneta.actions.dto.ActionExecutionDataDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;

import org.springframework.http.HttpMethod;

public interface ActionHandler {

    /**
     * Whether this handler can execute the action type. {@code httpMethod} should be null for flat handlers. It exists
     * to support sub-typing.
     */
    boolean supports(ActionType actionType, HttpMethod httpMethod);

    /**
     * The router persists whatever outcome comes back, and throttling treats any outcome other
     * than SUCCESS as a send that did not happen.
     */
    ActionResult execute(
            EventNotificationDTO eventNotificationDTO,
            ActionExecutionDataDTO executionData);
}
