/*
 * Tests two parts of the RabbitMQ failure path without a broker. RetryExhaustedRecoverer looks
 * past the container's wrapping exception to the failure under it. It requeues a
 * DependencyUnavailableException and rejects everything else, including an expired notification
 * whose cause is an outage. ShutdownAwareInterceptor rethrows a listener failure unchanged until
 * ShutdownState sees ContextClosedEvent. After that it throws ImmediateRequeueAmqpException with
 * the original failure as cause.
 */
package com.melsalor.fusioneta.config;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.melsalor.fusioneta.actions.DependencyUnavailableException;
import com.melsalor.fusioneta.actions.ExpiredNotificationException;

import java.io.IOException;

import org.aopalliance.intercept.MethodInvocation;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.ImmediateRequeueAmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.support.ListenerExecutionFailedException;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.GenericApplicationContext;

/** What becomes of a message whose retries are spent, and of one that fails while the service shuts down. */
class FailureHandlingTest {

    /**
     * The body is never read; recover and the wrapping exception only need some message.
     */
    private static final Message MESSAGE = new Message("{}".getBytes(), new MessageProperties());

    /**
     * The failure is wrapped the way the listener container reports it, so the recoverer must look
     * at the cause and not the outer type.
     */
    private static Throwable asTheContainerThrows(Throwable failure) {
        return new ListenerExecutionFailedException("Listener threw exception", failure, MESSAGE);
    }

    @Test
    void spentRetriesRequeueAnOutageAndDiscardAnExpiredNotificationAndAnyOtherFailure() {
        RetryExhaustedRecoverer recoverer = new RetryExhaustedRecoverer();
        DependencyUnavailableException outage = new DependencyUnavailableException("Fusion", new IOException("Connection refused"));

        assertThatThrownBy(() -> recoverer.recover(MESSAGE, asTheContainerThrows(outage)))
                .isInstanceOf(ImmediateRequeueAmqpException.class);
        // The outage under ExpiredNotificationException does not save it from being discarded:
        // only the failure directly under the wrapper decides, not one deeper in the chain.
        assertThatThrownBy(() -> recoverer.recover(MESSAGE, asTheContainerThrows(new ExpiredNotificationException("too old", outage))))
                .isInstanceOf(AmqpRejectAndDontRequeueException.class);
        assertThatThrownBy(() -> recoverer.recover(MESSAGE, asTheContainerThrows(new NullPointerException())))
                .isInstanceOf(AmqpRejectAndDontRequeueException.class);
    }

    @Test
    void aFailureDuringShutdownReturnsTheMessageToTheQueue() throws Throwable {
        ShutdownState shutdownState = new ShutdownState();
        ShutdownAwareInterceptor interceptor = new ShutdownAwareInterceptor(shutdownState);
        MethodInvocation failing = mock(MethodInvocation.class);
        IllegalStateException failure = new IllegalStateException("connection closed");
        when(failing.proceed()).thenThrow(failure);

        // Before the close event the interceptor stays out of the way, so normal retry and
        // recovery handle the failure.
        assertThatThrownBy(() -> interceptor.invoke(failing)).isSameAs(failure);
        // The state flips on the event alone; the fresh GenericApplicationContext only supplies
        // the event's source.
        shutdownState.onApplicationEvent(new ContextClosedEvent(new GenericApplicationContext()));
        assertThatThrownBy(() -> interceptor.invoke(failing))
                .isInstanceOf(ImmediateRequeueAmqpException.class).hasCause(failure);
    }
}
