package com.melsalor.fusioneta.actions;

import com.melsalor.fusioneta.actions.dto.EventNotificationDTO;
import com.melsalor.fusioneta.actions.dto.ThrottleDTO;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * The throttle surface a throttled action's dispatch consults: {@link #claim(EventNotificationDTO,
 * UUID, ThrottleDTO, long)}, {@link #release(EventNotificationDTO, UUID, ThrottleDTO, long, Long)},
 * {@link #recordSkip(EventNotificationDTO, UUID, ThrottleDTO, long)} and the
 * {@link #isWindowOpen(EventNotificationDTO, UUID, ThrottleDTO, long)} query.
 */
@Component
public class ThrottleService {

    private final ActionThrottleRepository repository;

    public ThrottleService(final ActionThrottleRepository repository) {
        this.repository = repository;
    }

    /**
     * Claims the throttle slot for this firing at {@code nowMs} for the throttle's interval.
     */
    public ThrottleClaim claim(final EventNotificationDTO message, final UUID actionId,
                               final ThrottleDTO throttle, final long nowMs) {
        // The database call is wrapped by PostgresOutageTranslator. The scope key is derived fresh
        // on every call from the message and the throttle's scope.
        return PostgresOutageTranslator.onDatabaseOutage(() -> repository.claim(actionId, scopeKey(message, throttle),
                nowMs, throttle.intervalMs()));
    }

    /**
     * Whether this firing's throttle window is open at {@code nowMs}; currently always false.
     */
    public boolean isWindowOpen(final EventNotificationDTO message, final UUID actionId,
                                final ThrottleDTO throttle, final long nowMs) {
        return false;
    }

    /**
     * Releases a previously won claim, restoring {@code previousFiredMs} in place of {@code claimedFiredMs}.
     */
    public void release(final EventNotificationDTO message, final UUID actionId, final ThrottleDTO throttle, final long claimedFiredMs, final Long previousFiredMs) {
        // The translator takes a value-returning callback, so void repository calls return null.
        PostgresOutageTranslator.onDatabaseOutage(() -> {
            // The scope key is derived again here. It matches the claim's key only if the message
            // and throttle scope are the same as at claim time.
            repository.release(actionId, scopeKey(message, throttle), claimedFiredMs, previousFiredMs);
            return null;
        });
    }

    /**
     * Records that a firing was skipped at {@code nowMs}.
     */
    public void recordSkip(final EventNotificationDTO message, final UUID actionId, final ThrottleDTO throttle, final long nowMs) {
        PostgresOutageTranslator.onDatabaseOutage(() -> {
            repository.recordSkip(actionId, scopeKey(message, throttle), nowMs);
            return null;
        });
    }

    /**
     * The throttle's grouping key for {@code message} at whatever granularity the action configured
     * (per Orchid or per camera/subscription); an unrecognized scope falls back to per-Orchid.
     */
    private static String scopeKey(final EventNotificationDTO message, final ThrottleDTO throttle) {
        // claim, release and recordSkip all derive their key here, which keeps the three on the
        // same key for the same message and scope.
        return ThrottleScopeKey.derive(message, throttle.scope());
    }

}
