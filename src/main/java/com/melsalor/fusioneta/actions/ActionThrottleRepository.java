package com.melsalor.fusioneta.actions;

import static com.melsalor.fusion.postgres.jooq.Tables.ACTION_THROTTLE;

import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.Record1;
import org.springframework.stereotype.Repository;

/**
 * Repository for {@code action_throttle}. A claim is a single {@code INSERT ... ON CONFLICT DO
 * UPDATE} whose update only applies once the interval has passed, so concurrent claims are
 * resolved atomically by the database.
 */
@Repository
public class ActionThrottleRepository {

    private final DSLContext dsl;

    public ActionThrottleRepository(final DSLContext dsl) {
        this.dsl = dsl;
    }

    /**
     * Claims the window for {@code nowMs} on behalf of {@code scopeKey}. The claim is lost when the
     * last fire time plus {@code intervalMs} is still after {@code nowMs}. A won claim carries the
     * last-fire time it displaced so {@link #release} can hand the window back.
     */
    public ThrottleClaim claim(final UUID actionId, final String scopeKey, final long nowMs,
                               final long intervalMs) {
        // Example: last fired at 1000 with interval 500. A claim at 1400 loses, because 1500 is
        // after 1400. A claim at 1500 wins and sets last=1500, prev=1000. Only the update path
        // sets prev_fired_ms; a fresh insert returns whatever the new row holds.
        Record1<Long> claimed = dsl.insertInto(ACTION_THROTTLE)
                .set(ACTION_THROTTLE.ACTION_ID, actionId)
                .set(ACTION_THROTTLE.SCOPE_KEY, scopeKey)
                .set(ACTION_THROTTLE.LAST_FIRED_MS, nowMs)
                .onConflict(ACTION_THROTTLE.ACTION_ID, ACTION_THROTTLE.SCOPE_KEY).doUpdate()
                .set(ACTION_THROTTLE.LAST_FIRED_MS, nowMs)
                .set(ACTION_THROTTLE.PREV_FIRED_MS, ACTION_THROTTLE.LAST_FIRED_MS)
                .where(ACTION_THROTTLE.LAST_FIRED_MS.plus(intervalMs).le(nowMs))
                .returningResult(ACTION_THROTTLE.PREV_FIRED_MS)
                .fetchOne();
        // When the update's WHERE excludes the existing row, nothing is returned and fetchOne
        // yields null, so the claim is lost.
        return claimed == null ? ThrottleClaim.LOST : ThrottleClaim.won(claimed.value1());
    }

    /**
     * Undoes a {@link #claim}: restores the displaced last-fire time, or deletes the row when the
     * claim created it. The row is only touched while it still holds {@code claimedFiredMs}.
     */
    public void release(final UUID actionId, final String scopeKey, final long claimedFiredMs,
                        final Long previousFiredMs) {
        // A null previous time means the claim inserted the row, so the row is removed instead of
        // rolled back.
        if (previousFiredMs == null) {
            // The LAST_FIRED_MS guard keeps a release from undoing a later claim that has already
            // moved the window on.
            dsl.deleteFrom(ACTION_THROTTLE)
                    .where(ACTION_THROTTLE.ACTION_ID.eq(actionId))
                    .and(ACTION_THROTTLE.SCOPE_KEY.eq(scopeKey))
                    .and(ACTION_THROTTLE.LAST_FIRED_MS.eq(claimedFiredMs))
                    .execute();
            return;
        }
        // After the earlier fire time is restored, prev_fired_ms is cleared, so the row carries no
        // displaced time to hand back again.
        dsl.update(ACTION_THROTTLE)
                .set(ACTION_THROTTLE.LAST_FIRED_MS, previousFiredMs)
                .setNull(ACTION_THROTTLE.PREV_FIRED_MS)
                .where(ACTION_THROTTLE.ACTION_ID.eq(actionId))
                .and(ACTION_THROTTLE.SCOPE_KEY.eq(scopeKey))
                .and(ACTION_THROTTLE.LAST_FIRED_MS.eq(claimedFiredMs))
                .execute();
    }

    /** Counts a throttled delivery against its window; {@code prev_fired_ms} is left untouched. */
    public void recordSkip(final UUID actionId, final String scopeKey, final long nowMs) {
        // When no row exists for the key, nothing is updated and the skip goes unrecorded.
        dsl.update(ACTION_THROTTLE)
                .set(ACTION_THROTTLE.SKIPPED_COUNT, ACTION_THROTTLE.SKIPPED_COUNT.plus(1L))
                .set(ACTION_THROTTLE.LAST_SKIPPED_MS, nowMs)
                .where(ACTION_THROTTLE.ACTION_ID.eq(actionId))
                .and(ACTION_THROTTLE.SCOPE_KEY.eq(scopeKey))
                .execute();
    }
}
