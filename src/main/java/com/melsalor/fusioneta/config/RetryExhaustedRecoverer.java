/*
 * Settles a RabbitMQ message after the retry interceptor gives up. It walks the exception's cause
 * chain and throws the exception that tells the listener container what to do. An expired
 * notification anywhere in the chain wins and is dropped, a DependencyUnavailableException leads
 * to an immediate requeue, and anything else is dropped. Every path logs the root cause.
 */
package com.melsalor.fusioneta.config;

import com.melsalor.fusioneta.actions.DependencyUnavailableException;
import com.melsalor.fusioneta.actions.ExpiredNotificationException;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.ImmediateRequeueAmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.retry.MessageRecoverer;
import org.springframework.stereotype.Component;

@Component
public class RetryExhaustedRecoverer implements MessageRecoverer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetryExhaustedRecoverer.class);

    @Override
    public void recover(Message message, Throwable cause) {
        // Expiry is checked first, so a chain holding both exceptions is discarded, not requeued.
        Optional<ExpiredNotificationException> expired = findExpired(cause);
        if (expired.isPresent()) {
            discardExpired(message, expired.get());
        } else if (isDependencyUnavailable(cause)) {
            requeue(cause);
        } else {
            discard(cause);
        }
    }

    private static void discardExpired(Message message, ExpiredNotificationException expired) {
        LOGGER.warn("{}. Retries exhausted and the event is too old to act on; discarding without requeue. reason={}, payload={}",
                expired.getMessage(), reason(expired), body(message));
        throw new AmqpRejectAndDontRequeueException(expired);
    }

    private static String body(Message message) {
        byte[] body = message.getBody();
        // Null and empty bodies log as <empty>; otherwise the whole payload is decoded as UTF-8.
        return body == null || body.length == 0 ? "<empty>" : new String(body, StandardCharsets.UTF_8);
    }

    private static Optional<ExpiredNotificationException> findExpired(Throwable cause) {
        Throwable current = cause;
        while (current != null) {
            if (current instanceof ExpiredNotificationException expired) {
                return Optional.of(expired);
            }
            // Stops when getCause returns the same object, preventing a loop of one.
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
        }
        return Optional.empty();
    }

    private static void requeue(Throwable cause) {
        LOGGER.warn("Dependency unavailable after retries; requeuing message. reason={}", reason(cause));
        // Despite defaultRequeueRejected being false, this makes the container requeue the
        // message, and the retry cycle restarts on redelivery.
        throw new ImmediateRequeueAmqpException(cause);
    }

    private static void discard(Throwable cause) {
        LOGGER.warn("Message processing failed; discarding without requeue. reason={}", reason(cause));
        // The message is rejected without requeue, so it is dropped unless the queue routes
        // rejected messages elsewhere.
        throw new AmqpRejectAndDontRequeueException(cause);
    }

    private static boolean isDependencyUnavailable(Throwable cause) {
        Throwable current = cause;
        while (current != null) {
            if (current instanceof DependencyUnavailableException) {
                return true;
            }
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Finds the deepest cause and formats it as simple class name and message, for example
     * ConnectException: Connection refused; a null message prints as null.
     */
    private static String reason(Throwable cause) {
        Throwable root = cause;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }
}
