package com.melsalor.fusioneta.config;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.backoff.Sleeper;
import org.springframework.retry.interceptor.MethodInvocationRetryCallback;

/**
 * {@link RetryListener} and {@link Sleeper} that together log the complete retry lifecycle: the failure of
 * each attempt (its cause and the attempt count against the allowed attempts), the back-off before the next
 * attempt, the eventual success, and the contents of the message that failed.
 */
public class RetryLoggingSupport implements RetryListener, Sleeper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetryLoggingSupport.class);
    /** Longest message body to inline in a log entry before it is truncated. */
    private static final int MAX_BODY_PREVIEW = 200;

    private final int maxAttempts;
    /** Message being processed by the attempt currently in flight; see {@link #open} for why this is a ThreadLocal. */
    private final ThreadLocal<Message> currentMessage = new ThreadLocal<>();

    /**
     * @param maxAttempts the total number of attempts allowed
     */
    public RetryLoggingSupport(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    @Override
    public <T, E extends Throwable> boolean open(RetryContext context, RetryCallback<T, E> callback) {
        // A ThreadLocal correlates the lifecycle of one retry (and its back-off sleep) on the current thread
        // back to its message; if the back-off runs on another thread, the sleep messages simply lack
        // message detail.
        currentMessage.set(extractMessage(callback));
        return true;
    }

    @Override
    public <T, E extends Throwable> void onError(
            RetryContext context, RetryCallback<T, E> callback, Throwable throwable) {
        // The count already includes the failure being reported, so the first failure logs as
        // "Attempt 1 of N".
        int attempt = context.getRetryCount();
        LOGGER.warn("Attempt {} of {} failed for {}. cause={}", attempt, maxAttempts,
                describe(currentMessage.get()), describeCause(throwable));
    }

    @Override
    public <T, E extends Throwable> void onSuccess(
            RetryContext context, RetryCallback<T, E> callback, T result) {
        int failedAttempts = context.getRetryCount();
        // A first-try success is not logged; only a success that followed at least one failure is.
        if (failedAttempts > 0) {
            LOGGER.info("Processing succeeded after {} failed attempt(s) for {}", failedAttempts,
                    describe(currentMessage.get()));
        }
    }

    @Override
    public <T, E extends Throwable> void close(
            RetryContext context, RetryCallback<T, E> callback, Throwable throwable) {
        // close runs once at the end of every retry, whether it succeeded or not. Clearing here
        // keeps a pooled listener thread from reporting the previous message on its next delivery.
        currentMessage.remove();
    }

    @Override
    public void sleep(long backOffPeriod) throws InterruptedException {
        // Described once so the start and finish lines name the same message. With no message,
        // this reads "an unidentified message".
        String target = describe(currentMessage.get());
        LOGGER.info("Back-off started: waiting {} ms before the next attempt for {}", backOffPeriod, target);
        // If the sleep is interrupted, the exception propagates and the "finished" line is not
        // logged.
        Thread.sleep(backOffPeriod);
        LOGGER.info("Back-off finished after {} ms; retrying {}", backOffPeriod, target);
    }

    /** Pulls the {@link Message} out of the retried callback's method arguments, if the callback targets one. */
    private static Message extractMessage(RetryCallback<?, ?> callback) {
        // Only method-invocation callbacks expose arguments; any other callback yields null. The
        // first Message argument wins.
        if (callback instanceof MethodInvocationRetryCallback<?, ?> methodCallback) {
            for (Object argument : methodCallback.getInvocation().getArguments()) {
                if (argument instanceof Message message) {
                    return message;
                }
            }
        }
        return null;
    }

    /** Renders a message's identity plus a truncated preview of its body for use in log output. */
    private static String describe(Message message) {
        if (message == null) {
            return "an unidentified message";
        }
        MessageProperties props = message.getMessageProperties();
        String messageId = props == null ? null : props.getMessageId();
        Boolean redelivered = props == null ? null : props.getRedelivered();
        // -1 marks a message that has no properties, since a delivery tag cannot be null.
        long deliveryTag = props == null ? -1L : props.getDeliveryTag();
        return String.format("message[id=%s, redelivered=%s, deliveryTag=%d, body=%s]",
                messageId, redelivered, deliveryTag, bodyPreview(message));
    }

    /** Decodes a (truncated) UTF-8 preview of the message body, noting its full size when it is truncated. */
    private static String bodyPreview(Message message) {
        byte[] body = message.getBody();
        if (body == null || body.length == 0) {
            return "<empty>";
        }
        String text = new String(body, StandardCharsets.UTF_8);
        // The cut is made on decoded characters, but the size is reported in bytes. For example, a
        // 300-byte ASCII body shows 200 characters plus "(300 bytes)".
        if (text.length() > MAX_BODY_PREVIEW) {
            return "\"" + text.substring(0, MAX_BODY_PREVIEW) + "\"...(" + body.length + " bytes)";
        }
        return "\"" + text + "\"";
    }

    /** Unwraps to the root cause and renders it compactly, so the log names the actual failure, not the wrapper. */
    private static String describeCause(Throwable throwable) {
        Throwable root = throwable;
        // Stops at a cause that points to itself, so a self-referencing exception does not loop
        // forever.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }
}
