package com.melsalor.fusioneta.config;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.ImmediateRequeueAmqpException;
import org.springframework.stereotype.Component;

/**
 * Advice that translates a failure occurring while the application is shutting down into a requeue of the
 * in-flight message, so the broker redelivers it after restart. Failures outside of shutdown are rethrown
 * unchanged.
 */
@Component
public class ShutdownAwareInterceptor implements MethodInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownAwareInterceptor.class);

    private final ShutdownState shutdownState;

    public ShutdownAwareInterceptor(ShutdownState shutdownState) {
        this.shutdownState = shutdownState;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        try {
            return invocation.proceed();
        } catch (Throwable t) {
            // Shutdown state is read when the failure is caught, not when processing started.
            if (shutdownState.isShuttingDown()) {
                // Signal an immediate requeue instead of rethrowing the original failure.
                LOGGER.info(
                        "Shutting down before message finished processing; it has been returned to the queue "
                                + "and will be processed after restart. cause={}: {}",
                        t.getClass().getSimpleName(), t.getMessage());
                // The full stack trace is logged only at trace level, so a routine shutdown stays
                // quiet.
                LOGGER.trace("Shutdown requeue detail", t);
                // This exception tells the listener container to requeue the message, not reject
                // or dead-letter it. The original failure is kept as the cause.
                throw new ImmediateRequeueAmqpException("Application shutting down; requeue message", t);
            }
            // Failures outside shutdown go through unchanged, so normal retry and error handling
            // still apply.
            throw t;
        }
    }
}
