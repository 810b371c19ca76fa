package com.melsalor.fusioneta.config;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

/**
 * Turns true once the application context begins to close, before the listener containers stop,
 * so that {@link ShutdownAwareInterceptor} requeues a message that fails during shutdown.
 */
@Component
public class ShutdownState implements ApplicationListener<ContextClosedEvent> {

    private volatile boolean shuttingDown;

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        shuttingDown = true;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }
}
