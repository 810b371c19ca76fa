/*
 * Consumes event notifications and digests from two RabbitMQ queues, discarding messages whose
 * type field does not match the queue. A notification is saved idempotently and skipped if actions
 * were already recorded for it. Otherwise its actions are looked up and each is routed to the
 * first handler that supports its type and HTTP method. Each routed action is executed (optionally
 * behind a throttle claim) or marked expired when the notification is past the maximum latency,
 * and its result is recorded as an action_taken. Failures while recording are swallowed so an
 * action is not sent twice. A DependencyUnavailableException from earlier steps propagates out of
 * the listener.
 */
package com.melsalor.fusioneta.actions;

import static com.melsalor.fusioneta.utility.logging.EtaLoggerUtil.getServerEventTriggerTag;

import com.melsalor.fusioneta.actions.dto.ActionExecutionDTO;
import com.melsalor.fusioneta.actions.dto.ActionExecutionDataDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationDigestDTO;
import com.melsalor.fusioneta.actions.dto.EventNotificationPayloadDTO;
import com.melsalor.fusioneta.actions.dto.ThrottleDTO;
import com.melsalor.fusioneta.actions.dto.WebhookExecutionDataDTO;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpMethod;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

@Component
public class ActionRouter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionRouter.class);

    /** postgres error code for foreign key violations. */
    private static final String FOREIGN_KEY_VIOLATION_SQL_STATE = "23503";

    /**
     * findHandler takes the first match, so list order decides which handler wins when several
     * support the same type and method.
     */
    private final List<ActionHandler> actionHandlers;
    private final ActionService actionService;
    private final ThrottleService throttleService;
    private final EventNotificationDigestService digestService;
    /**
     * Built from whole seconds; e.g. 300 allows a notification to be up to five minutes old.
     */
    private final Duration maxLatencyDuration;

    public ActionRouter(List<ActionHandler> actionHandlers,
                        ActionService actionService,
                        ThrottleService throttleService,
                        EventNotificationDigestService digestService,
                        @Value("${eta.notifications.max.latency.seconds}") long maxLatencySeconds) {
        this.actionHandlers = actionHandlers;
        this.actionService = actionService;
        this.throttleService = throttleService;
        this.digestService = digestService;
        this.maxLatencyDuration = Duration.ofSeconds(maxLatencySeconds);
    }

    /**
     * The redelivered header defaults to false when absent. It only changes behaviour when the
     * notification is expired and a dependency is unavailable.
     */
    @RabbitListener(queues = "${eta.rabbitmq.notification-events.queue}")
    public void handleEventNotification(EventNotificationDTO eventNotificationDTO,
                                        @Header(name = AmqpHeaders.REDELIVERED, defaultValue = "false") boolean redelivered) {
        // Returning without throwing consumes the misrouted message instead of letting the
        // listener fail on it.
        if (isWrongType(eventNotificationDTO.type(), EventNotificationDTO.TYPE, eventNotificationDTO)) {
            return;
        }
        handleActionRequest(eventNotificationDTO, redelivered);
    }

    @RabbitListener(queues = "${eta.rabbitmq.auxiliary.queue}")
    public void handleEventNotificationDigest(EventNotificationDigestDTO eventNotificationDigestDTO) {
        if (isWrongType(eventNotificationDigestDTO.type(), EventNotificationDigestDTO.TYPE, eventNotificationDigestDTO)) {
            return;
        }
        handleDigest(eventNotificationDigestDTO);
    }

    private void handleDigest(final EventNotificationDigestDTO eventNotificationDigestDTO) {
        // Digests are stamped with the time they are consumed, not a time from the message.
        final long fusionReceiveTimeMs = Instant.now().toEpochMilli();
        digestService.saveDigest(eventNotificationDigestDTO, fusionReceiveTimeMs);
    }

    public void handleActionRequest(final EventNotificationDTO eventNotificationDTO, final boolean redelivered) {
        // One receive time feeds both the saved notification and the expiry check, so both use the
        // same instant.
        final long fusionReceiveTimeMs = Instant.now().toEpochMilli();
        // Null means the notification is fresh enough to act on.
        final String expiryReason = expiryReason(eventNotificationDTO, fusionReceiveTimeMs).orElse(null);

        try {
            processNotification(eventNotificationDTO, fusionReceiveTimeMs, expiryReason);
        } catch (DependencyUnavailableException e) {
            // Normally rethrown so the message is retried. A redelivered, expired message is not retried again.
            if (expiryReason != null && redelivered) {
                // The new exception carries the server/event/trigger tag and the expiry reason as
                // its message, and keeps the original exception as its cause.
                throw new ExpiredNotificationException(
                        "%s %s".formatted(getServerEventTriggerTag(eventNotificationDTO), expiryReason), e);
            }
            throw e;
        }
    }

    /**
     * Confirm the message's {@code type} matches what the consuming listener expects.
     *
     * <p>A mismatched message is logged and discarded (never rethrown).
     *
     * @return {@code true} when the type does not match and the message was discarded
     */
    private boolean isWrongType(String actualType, String expectedType, Object message) {
        // Calling equals on the expected type tolerates a null actual type, which simply counts as
        // a mismatch.
        if (expectedType.equals(actualType)) {
            return false;
        }
        LOGGER.error("Discarding a message of type '{}' found on the queue for '{}'. It was published to the wrong queue. Message: {}",
                actualType, expectedType, message);
        return true;
    }

    private void processNotification(final EventNotificationDTO eventNotificationDTO, final long fusionReceiveTimeMs, final String expiryReason) {
        // For an event stored earlier this returns the earlier row's id. The check below can then
        // see actions recorded by a previous delivery.
        UUID eventNotificationId = actionService.saveNotification(eventNotificationDTO, fusionReceiveTimeMs);

        // Once any action has been recorded for this notification, a redelivery does nothing
        // further.
        if (actionService.actionsAlreadyTaken(eventNotificationId)) {
            LOGGER.debug("{} Notification already processed, skipping.", getServerEventTriggerTag(eventNotificationDTO));
            return;
        }

        LOGGER.debug("{} Processing notification.", getServerEventTriggerTag(eventNotificationDTO));

        List<ActionExecutionDTO> actions = lookupActions(eventNotificationDTO);
        // With no actions, nothing is recorded. The notification row stays without action_taken
        // rows, so a later delivery of the same event performs the lookup again.
        if (actions.isEmpty()) return;

        // Expired notifications still go through dispatch, so each action with a handler gets an
        // EXPIRED result row instead of being run.
        if (expiryReason != null) {
            LOGGER.warn("{} {}. {} {} will not be sent.",
                    getServerEventTriggerTag(eventNotificationDTO), expiryReason, actions.size(), actions.size() == 1 ? "action" : "actions");
        }

        // Actions are handled one at a time in lookup order. An exception thrown by a handler
        // stops the remaining actions and leaves handleActionRequest.
        actions.forEach(action -> dispatch(eventNotificationDTO, action, eventNotificationId, expiryReason));
    }

    private List<ActionExecutionDTO> lookupActions(final EventNotificationDTO eventNotificationDTO) {
        try {
            List<ActionExecutionDTO> actions = actionService.lookupActions(eventNotificationDTO);
            if (actions.isEmpty()) {
                LOGGER.info("{} No actions were resolved.", getServerEventTriggerTag(eventNotificationDTO));
            }
            return actions;
        } catch (RestClientException e) {
            LOGGER.error("{} Action lookup failed: {}", getServerEventTriggerTag(eventNotificationDTO), e.toString());
            LOGGER.trace("Trace: ", e);
            return List.of();
        }
    }

    private void dispatch(EventNotificationDTO eventNotificationDTO,
                          ActionExecutionDTO action,
                          UUID eventNotificationId,
                          String expiryReason) {
        ActionType actionType = action.actionType();
        // An action without a type cannot be routed. It is skipped and leaves no action_taken row.
        if (actionType == null) {
            LOGGER.warn("{} Action has unrecognized actionType.", getServerEventTriggerTag(eventNotificationDTO));
            return;
        }

        ActionExecutionDataDTO actionExecutionDataDTO = action.executionData();
        // Only webhook execution data supplies an HTTP method. Every other kind passes null, which
        // is what non-webhook handlers expect in supports.
        HttpMethod httpMethod = actionExecutionDataDTO instanceof final WebhookExecutionDataDTO webhook
                ? webhook.httpMethod() : null;

        Optional<ActionHandler> handler = findHandler(actionType, httpMethod);
        // An action with no handler is skipped without a record, even when the notification is
        // expired.
        if (handler.isEmpty()) {
            LOGGER.warn("{} No handler for action: {} {}", getServerEventTriggerTag(eventNotificationDTO), actionType, httpMethod);
            return;
        }

        /*
         * If the notification is expired (past the max latency), do not run the action. Save the reason why it was
         * skipped.
         */
        long actionTakenTimeMs = Instant.now().toEpochMilli();
        ActionResult actionResult;
        if (expiryReason != null) {
            actionResult = ActionResult.expired(expiryReason);
        } else {
            // The throttle is consulted only for notifications that are not expired, so an expired
            // action never claims or skips a throttle slot.
            actionResult = dispatchWithThrottle(eventNotificationDTO, action, handler.get(), actionExecutionDataDTO, actionTakenTimeMs);
        }

        // Taken after execution, so resultTimeMs minus actionTakenTimeMs spans the handler call.
        long resultTimeMs = Instant.now().toEpochMilli();

        persistActionTaken(eventNotificationDTO, eventNotificationId, action, actionType, actionTakenTimeMs, actionResult, resultTimeMs);
    }

    private ActionResult dispatchWithThrottle(final EventNotificationDTO eventNotificationDTO,
                                              final ActionExecutionDTO action,
                                              final ActionHandler handler,
                                              final ActionExecutionDataDTO actionExecutionDataDTO,
                                              final long actionTakenTimeMs) {
        ThrottleDTO throttle = action.throttle();
        // Throttling is bypassed when there is no throttle, no action id to key it on, or an
        // interval below 1 ms, e.g. 0.
        if (throttle == null || action.actionId() == null || throttle.intervalMs() < 1) {
            return handler.execute(eventNotificationDTO, actionExecutionDataDTO);
        }

        // Throttling: check in, and either run the action or skip it.
        ThrottleClaim claim = throttleService.claim(eventNotificationDTO, action.actionId(), throttle, actionTakenTimeMs);

        // A lost claim means the action is still within its interval. The skip is recorded and the
        // handler is never called.
        if (claim.isLost()) {
            throttleService.recordSkip(eventNotificationDTO, action.actionId(), throttle, actionTakenTimeMs);
            final String reason = "Throttled: Action %s last succeeded less than %d ms ago for this %s".formatted(
                    action.actionId(), throttle.intervalMs(), throttle.scope());
            LOGGER.info("{} {}", getServerEventTriggerTag(eventNotificationDTO), reason);
            return ActionResult.throttled(reason);
        }

        // Won the claim — run the action. If it failed, revert the claim so we will be able to retry.
        ActionResult result = handler.execute(eventNotificationDTO, actionExecutionDataDTO);
        // Any outcome other than SUCCESS, including NOOP and BLOCKED, gives back the claim and
        // restores the previous fired time. The next notification can then claim the slot instead
        // of waiting out the interval.
        if (result.outcome() != ActionOutcome.SUCCESS) {
            throttleService.release(eventNotificationDTO, action.actionId(),
                    throttle, actionTakenTimeMs, claim.previousFiredMs());
        }
        return result;
    }

    private Optional<String> expiryReason(final EventNotificationDTO eventNotificationDTO,
                                          final long fusionReceiveTimeMs) {
        // A zero or negative max latency disables the expiry check.
        if (maxLatencyDuration.isZero() || maxLatencyDuration.isNegative()) {
            return Optional.empty();
        }

        EventNotificationPayloadDTO payload = eventNotificationDTO.payload();
        Long creationTime = payload.creationTime();
        Long eventTimeMs = payload.eventTime();
        // Age is measured from creationTime, falling back to eventTime and then to receiveTime.
        // E.g. no creationTime, eventTime 1,000,000 ms and a receive time of 1,400,000 ms give an
        // age of 400 s.
        Long notificationTimeMs = creationTime != null ? creationTime : eventTimeMs;
        if (notificationTimeMs == null) notificationTimeMs = payload.receiveTime();
        // With none of the three timestamps, the notification never expires.
        if (notificationTimeMs == null) {
            return Optional.empty();
        }

        if (creationTime == null) {
            LOGGER.debug("{} Notification has no creation time; measuring its age from {} instead.",
                    getServerEventTriggerTag(eventNotificationDTO), eventTimeMs != null ? "the event time" : "Orchid's receive time");
        }

        Duration age = Duration.ofMillis(fusionReceiveTimeMs - notificationTimeMs);
        // An age exactly equal to the maximum is not expired, and a negative age from a future
        // timestamp never is. With the 400 s example and a 300 s maximum, the comparison is
        // positive and a reason is built.
        if (age.compareTo(maxLatencyDuration) <= 0) {
            return Optional.empty();
        }
        // The reason reports whole seconds, e.g. "Event was 400 seconds old when received (age
        // measured from 1970-01-01T00:16:40Z), past the 300 second maximum latency".
        return Optional.of("Event was %d seconds old when received (age measured from %s), past the %d second maximum latency"
                .formatted(
                        age.toSeconds(),
                        Instant.ofEpochMilli(notificationTimeMs).truncatedTo(ChronoUnit.SECONDS),
                        maxLatencyDuration.toSeconds()));
    }

    private Optional<ActionHandler> findHandler(ActionType actionType, HttpMethod httpMethod) {
        return actionHandlers.stream()
                .filter(handler -> handler.supports(actionType, httpMethod))
                .findFirst();
    }

    private void persistActionTaken(EventNotificationDTO eventNotificationDTO,
                                    UUID eventNotificationId,
                                    ActionExecutionDTO action,
                                    ActionType actionType,
                                    long actionTakenTimeMs,
                                    ActionResult actionResult,
                                    long resultTimeMs) {
        // No exception from saving leaves this method, so the message is treated as handled once
        // the action has been dispatched.
        try {
            actionService.saveActionTaken(
                    eventNotificationId, action, actionType, actionTakenTimeMs, actionResult, resultTimeMs);
        } catch (DataIntegrityViolationException e) {
            // A foreign key violation means the parent notification row is gone. It is logged at
            // debug level rather than as an error.
            if (isForeignKeyViolation(e)) {
                LOGGER.debug("{} Dispatched {}, but its event notification had already been cleaned up; the audit row was dropped.",
                        getServerEventTriggerTag(eventNotificationDTO), actionType);
                LOGGER.trace("Trace: ", e);
            } else {
                LOGGER.error("{} Failed to save action_taken as the result of a data integrity violation.",
                        getServerEventTriggerTag(eventNotificationDTO));
                LOGGER.trace("Trace: ", e);
            }
        } catch (DependencyUnavailableException e) {
            // The action already went out; we only failed to record it. Do not rethrow, or the exception escaping
            // handleActionRequest would NACK the message and get the action dispatched a second time.
            LOGGER.error("{} Dispatched {}, but could not record it: {}. Whether this action reached its destination is not recorded, and it will not be retried.",
                    getServerEventTriggerTag(eventNotificationDTO), actionType, e.getMessage());
        } catch (Exception e) {
            // do not rethrow if unable to save. this message SHOULD be ack'd since action was (theoretically) taken.
            LOGGER.error("{} Failed to save action_taken as the result of an exception", getServerEventTriggerTag(eventNotificationDTO));
            LOGGER.trace("Trace: ", e);
        }
    }

    /**
     * {@code true} when this exception is (or wraps) a postgres foreign key violation, signaling that parent records
     * have been deleted.
     */
    private static boolean isForeignKeyViolation(final DataIntegrityViolationException e) {
        // getMostSpecificCause unwraps nested exceptions down to the root cause, so the SQL state
        // check works even when the SQLException is buried several layers deep.
        return e.getMostSpecificCause() instanceof final SQLException sqlException
               && FOREIGN_KEY_VIOLATION_SQL_STATE.equals(sqlException.getSQLState());
    }
}
