/*
 * Asks Fusion which actions apply to an event notification, and records notifications and the
 * actions taken on them through ActionRepository. lookupActions POSTs a summary built by
 * buildLookupPayload to the trigger's action-lookup URI from buildLookupUri. Connection failures,
 * 502/503/504 and 401 replies all become DependencyUnavailableException. Every repository call is
 * wrapped in PostgresOutageTranslator.onDatabaseOutage, so database outages surface through the
 * same path. The id that saveNotification returns is the eventNotificationId that
 * actionsAlreadyTaken and saveActionTaken take.
 */
package com.melsalor.fusioneta.actions;

import com.melsalor.fusioneta.actions.domain.EventNotificationDomain;
import com.melsalor.fusioneta.actions.dto.ActionExecutionDTO;
import com.melsalor.fusioneta.actions.dto.ActionLookupPostDTO;
import com.melsalor.fusioneta.actions.dto.ActionTemplateRenderItemDto;
import com.melsalor.fusioneta.actions.dto.ActionThrottleConditionResponseDto;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationPayloadDTO;
import com.melsalor.fusioneta.actions.dto.RenderedActionDto;
import com.melsalor.fusioneta.actions.dto.SubscriptionInfoDTO;
import com.melsalor.fusioneta.utility.logging.EtaLoggerUtil;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ActionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionService.class);
    /**
     * A type token is needed so RestClient can deserialize the JSON array into a List of
     * ActionExecutionDTO, because List.class alone would lose the element type.
     */
    private static final ParameterizedTypeReference<List<ActionExecutionDTO>> ACTION_EXECUTION_LIST_TYPE =
            new ParameterizedTypeReference<>() {};

    private final ActionRepository repository;
    private final RestClient fusionRestClient;
    /**
     * Root URL from the fusion.api.base-url property; buildLookupUri appends the lookup path
     * segments to it.
     */
    private final String fusionBaseUrl;

    public ActionService(ActionRepository repository,
                         @Qualifier("fusionRestClient") RestClient fusionRestClient,
                         @Value("${fusion.api.base-url}") String fusionBaseUrl) {
        this.repository = repository;
        this.fusionRestClient = fusionRestClient;
        this.fusionBaseUrl = fusionBaseUrl;
    }

    /**
     * Returns Fusion's list as parsed, or an empty list when the reply has no body. Only the
     * exceptions caught below are translated: any other HTTP error, such as 400, 404 or 500,
     * propagates as the RestClient exception. The message and its payload must be non-null, since
     * both are dereferenced before the request is sent.
     */
    public List<ActionExecutionDTO> lookupActions(EventNotificationDTO message) {
        try {
            // retrieve().body can yield null for an empty response, so Optional turns that into
            // List.of() rather than returning null to callers.
            return Optional.ofNullable(fusionRestClient.post()
                            .uri(buildLookupUri(message.payload().triggerId()))
                            .body(buildLookupPayload(message))
                            .retrieve()
                            .body(ACTION_EXECUTION_LIST_TYPE))
                    .orElseGet(List::of);
        } catch (ResourceAccessException e) {
            // ResourceAccessException covers I/O failures such as a refused connection or a
            // timeout, where no HTTP status was received.
            throw new DependencyUnavailableException("Fusion", e);
        } catch (HttpServerErrorException.BadGateway
                 | HttpServerErrorException.ServiceUnavailable
                 | HttpServerErrorException.GatewayTimeout e) {
            // Gateway errors are treated as an outage, the same as a refused connection.
            throw new DependencyUnavailableException("Fusion", e);
        } catch (HttpClientErrorException.Unauthorized e) {
            // A rejected request is also treated as an outage, and logged loudly for an operator.
            LOGGER.error("{} Action lookup was rejected by Fusion (HTTP 401). Notifications stay "
                            + "queued until this is resolved. If 'eta.api.shared-secret' was "
                            + "changed or regenerated, restart the ETA service so it reloads "
                            + "the secret.",
                    EtaLoggerUtil.getServerEventTriggerTag(message));
            throw new DependencyUnavailableException("Fusion", e);
        }
    }

    // Stub: returns no throttle conditions.
    public ActionThrottleConditionResponseDto lookupActionThrottleConditions(
            EventNotificationDTO message) {
        return null;
    }

    // Stub: renders nothing and returns an empty list.
    public List<RenderedActionDto> renderActionTemplates(EventNotificationDTO message,
                                                         List<ActionTemplateRenderItemDto> actions) {
        return List.of();
    }

    // Stores the notification under a new random id and returns the id the repository reports.
    public UUID saveNotification(EventNotificationDTO message, Long fusionReceiveTimeMs) {
        // The id is generated here rather than by the database, so it is known before the insert.
        UUID id = UUID.randomUUID();
        EventNotificationDomain domain = EventNotificationMapper.toDomain(id, message, fusionReceiveTimeMs);
        return PostgresOutageTranslator.onDatabaseOutage(() -> repository.saveNotification(domain));
    }

    // True if action rows are already recorded for this notification.
    public boolean actionsAlreadyTaken(UUID eventNotificationId) {
        return PostgresOutageTranslator.onDatabaseOutage(() -> repository.actionsRecorded(eventNotificationId));
    }

    public void saveActionTaken(UUID eventNotificationId, ActionExecutionDTO action,
                                ActionType actionType, long actionTakenTimeStampMs,
                                ActionResult result, long resultTimeStampMs) {
        // The action goes through ActionSecretScanner first, and the stored JSON is built from the
        // scanned copy instead of the DTO passed in. The lambda returns null only because the
        // translator takes a value-returning supplier.
        PostgresOutageTranslator.onDatabaseOutage(() -> {
            ActionExecutionDTO scanned = ActionSecretScanner.scan(action);
            repository.saveActionTaken(ActionTakenMapper.toDomain(eventNotificationId, scanned, actionType,
                    actionTakenTimeStampMs, result, resultTimeStampMs));
            return null;
        });
    }

    /**
     * detectionInfo takes precedence over subscriptionInfo. Example: detection with camera 7 gives
     * cameraId 7, subscriptionId null and associated cameras []. Subscription 3 with null
     * associated cameras and ONVIF camera 9 gives cameraId 9, subscriptionId 3 and []. With
     * neither present, both ids stay null. Null lists are replaced by empty ones, so the body
     * never carries null for scheduleIds or associatedCameraIds.
     */
    private static ActionLookupPostDTO buildLookupPayload(EventNotificationDTO message) {
        EventNotificationPayloadDTO payload = message.payload();
        Integer cameraId = null;
        Integer subscriptionId = null;
        List<Integer> associatedCameraIds = List.of();

        if (payload.detectionInfo() != null) {
            cameraId = payload.detectionInfo().cameraId();
        } else if (payload.subscriptionInfo() != null) {
            SubscriptionInfoDTO subscriptionInfo = payload.subscriptionInfo();
            subscriptionId = subscriptionInfo.subscriptionId();
            associatedCameraIds =
                    Optional.ofNullable(subscriptionInfo.associatedCameraIds())
                            .orElseGet(List::of);
            if (subscriptionInfo.onvifInfo() != null) {
                cameraId = subscriptionInfo.onvifInfo().cameraId();
            }
        }

        return new ActionLookupPostDTO(
                payload.sourceType(),
                Optional.ofNullable(payload.scheduleIds()).orElseGet(List::of),
                payload.serverUuid(),
                cameraId,
                associatedCameraIds,
                subscriptionId,
                payload.eventTime(),
                payload.receiveTime());
    }

    private URI buildLookupUri(Integer triggerId) {
        return UriComponentsBuilder.fromUriString(fusionBaseUrl)
                .pathSegment("service", "eta", "triggers", String.valueOf(triggerId),
                        "action-lookup")
                .encode()
                .build()
                .toUri();
    }
}
