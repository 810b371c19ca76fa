/*
 * Unit test on mocks for a webhook that has already been sent when recording it fails with the
 * PostgreSQL outage exception. The router must return normally instead of letting that exception
 * escape to the listener, because redelivering the message would run the handler again.
 */
package com.melsalor.fusioneta.actions;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.melsalor.fusioneta.actions.dto.ActionExecutionDTO;
import com.melsalor.fusioneta.actions.dto.DetectionInfoDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationPayloadDTO;
import com.melsalor.fusioneta.actions.dto.WebhookExecutionDataDTO;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class ActionRouterAuditTest {

    @Test
    void aSentActionWhoseAuditRowCannotBeWrittenIsNotSentAgain() {
        ActionService actionService = mock(ActionService.class);
        ActionHandler handler = mock(ActionHandler.class);
        // The null creation times let the notification pass the expiry check, as ActionRulesTest
        // shows for a notification without times, so the handler is reached.
        EventNotificationDTO notification = new EventNotificationDTO("event-notification", new EventNotificationPayloadDTO(
                UUID.randomUUID(), "motion", 1, 2, null, new DetectionInfoDTO(7, null), null, null, null, null, null));
        ActionExecutionDTO action = new ActionExecutionDTO(ActionType.POST_WEBHOOK, UUID.randomUUID(), null,
                new WebhookExecutionDataDTO(HttpMethod.POST, "http://127.0.0.1/hook", null, null, "{}"));
        // Every collaborator call before the audit write succeeds, so the only failure in the run
        // is the one set up below.
        when(actionService.saveNotification(any(), any())).thenReturn(UUID.randomUUID());
        when(actionService.lookupActions(notification)).thenReturn(List.of(action));
        when(handler.supports(ActionType.POST_WEBHOOK, HttpMethod.POST)).thenReturn(true);
        when(handler.execute(notification, action.executionData())).thenReturn(ActionResult.success());
        // Only the write of the action taken fails, and it fails after the handler has already
        // reported success.
        doThrow(new DependencyUnavailableException("PostgreSQL", new IOException("Connection refused")))
                .when(actionService).saveActionTaken(any(), any(), any(), anyLong(), any(), anyLong());
        ActionRouter router = new ActionRouter(List.of(handler), actionService, mock(ThrottleService.class),
                mock(EventNotificationDigestService.class), 60);

        // Returning normally acknowledges the message, so it is not delivered and sent again.
        router.handleEventNotification(notification, false);

        // Exactly one execution: the router neither retried the action itself nor failed in a way
        // that would bring the message back.
        verify(handler, times(1)).execute(notification, action.executionData());
    }
}
