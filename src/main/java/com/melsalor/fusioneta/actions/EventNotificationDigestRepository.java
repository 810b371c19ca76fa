/*
 * Stores a digest and its per-trigger drop counts in one jOOQ transaction, so the digest row and
 * its trigger rows are committed together or not at all. Digests are deduplicated on (orchid id,
 * window start, window stop). A repeated digest resolves to the stored id, and its trigger rows
 * are inserted against that id, where a conflict on (digest id, trigger id) skips any trigger
 * already recorded.
 */
package com.melsalor.fusioneta.actions;

import static com.melsalor.fusion.postgres.jooq.Tables.EVENT_NOTIFICATION_DIGEST;
import static com.melsalor.fusion.postgres.jooq.Tables.EVENT_NOTIFICATION_DIGEST_TRIGGER;

import com.melsalor.fusioneta.actions.domain.EventNotificationDigestDomain;
import com.melsalor.fusioneta.actions.domain.TriggerDropCountDomain;
import com.melsalor.fusioneta.utility.logging.EtaLoggerUtil;

import java.util.List;
import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.Query;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class EventNotificationDigestRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventNotificationDigestRepository.class);

    private final DSLContext dsl;

    public EventNotificationDigestRepository(DSLContext dsl) {
        this.dsl = dsl;
    }

    public UUID saveDigest(EventNotificationDigestDomain digest) {
        // transactionResult commits when the lambda returns and rolls back when it throws.
        // Statements must use the ctx built from config to join the transaction; the outer dsl
        // would run outside it.
        return dsl.transactionResult(config -> {
            DSLContext ctx = DSL.using(config);

            UUID digestId = insertDigest(ctx, digest);
            // This must run after insertDigest because the trigger rows need the resolved id,
            // which may be an existing digest's rather than digest.id().
            insertTriggerDropCounts(ctx, digestId, digest.triggerDropCounts());

            return digestId;
        });
    }

    // Keyed on the Orchid id and the dropped-notification window: a digest for a window that is
    // already stored is not inserted again, and the stored digest's id is returned instead.
    private static UUID insertDigest(DSLContext ctx, EventNotificationDigestDomain digest) {
        // execute() reports affected rows: 1 when the row was inserted, 0 when DO NOTHING absorbed
        // a conflict on the three key columns.
        int inserted = ctx.insertInto(EVENT_NOTIFICATION_DIGEST)
                .set(EVENT_NOTIFICATION_DIGEST.ID, digest.id())
                .set(EVENT_NOTIFICATION_DIGEST.ORCHID_ID, digest.orchidId())
                .set(EVENT_NOTIFICATION_DIGEST.WINDOW_START_MS, digest.windowStartMs())
                .set(EVENT_NOTIFICATION_DIGEST.WINDOW_STOP_MS, digest.windowStopMs())
                .set(EVENT_NOTIFICATION_DIGEST.FUSION_RECEIVE_TIME_MS, digest.fusionReceiveTimeMs())
                .set(EVENT_NOTIFICATION_DIGEST.METADATA, ActionRepository.toJson(digest.metadata()))
                .onConflict(EVENT_NOTIFICATION_DIGEST.ORCHID_ID,
                        EVENT_NOTIFICATION_DIGEST.WINDOW_START_MS,
                        EVENT_NOTIFICATION_DIGEST.WINDOW_STOP_MS)
                .doNothing()
                .execute();

        if (inserted > 0) {
            LOGGER.debug("{} Saved digest covering {} to {}",
                    EtaLoggerUtil.getServerTag(digest.orchidId()),
                    digest.windowStartMs(), digest.windowStopMs());
            return digest.id();
        }

        // The conflict names a stored digest for the same Orchid server and window; reuse its id.
        UUID existingId = findExistingDigestId(ctx, digest);
        // Throwing here also rolls back the surrounding transaction, so no trigger rows are
        // written for an unresolved digest.
        if (existingId == null) {
            throw new IllegalStateException("%s Digest covering %s to %s conflicted with a stored digest that could not be read back"
                    .formatted(EtaLoggerUtil.getServerTag(digest.orchidId()),
                            digest.windowStartMs(), digest.windowStopMs()));
        }
        LOGGER.debug("{} Digest covering {} to {} already exists; reusing id {}",
                EtaLoggerUtil.getServerTag(digest.orchidId()),
                digest.windowStartMs(), digest.windowStopMs(), existingId);
        return existingId;
    }

    private static void insertTriggerDropCounts(DSLContext ctx, UUID digestId,
                                                List<TriggerDropCountDomain> triggerDropCounts) {
        // Returning early avoids submitting an empty batch.
        if (triggerDropCounts.isEmpty()) {
            return;
        }
        // Each count is a separate insert sent together in one batch. Whether a trigger id repeats
        // within the digest or was already stored for a reused digest, the count written first is
        // kept.
        List<Query> inserts = triggerDropCounts.stream()
                .<Query>map(triggerDropCount -> ctx.insertInto(EVENT_NOTIFICATION_DIGEST_TRIGGER)
                        .set(EVENT_NOTIFICATION_DIGEST_TRIGGER.ID, triggerDropCount.id())
                        .set(EVENT_NOTIFICATION_DIGEST_TRIGGER.EVENT_NOTIFICATION_DIGEST_ID, digestId)
                        .set(EVENT_NOTIFICATION_DIGEST_TRIGGER.TRIGGER_ID, triggerDropCount.triggerId())
                        .set(EVENT_NOTIFICATION_DIGEST_TRIGGER.DROPPED_COUNT, triggerDropCount.droppedCount())
                        .onConflict(EVENT_NOTIFICATION_DIGEST_TRIGGER.EVENT_NOTIFICATION_DIGEST_ID,
                                EVENT_NOTIFICATION_DIGEST_TRIGGER.TRIGGER_ID)
                        .doNothing())
                .toList();
        ctx.batch(inserts).execute();
    }

    /**
     * Matches on all three key columns with equality, so null values can never match; the service
     * rejects such digests beforehand. fetchOne returns null when no row matches.
     */
    private static UUID findExistingDigestId(DSLContext ctx, EventNotificationDigestDomain digest) {
        return ctx.select(EVENT_NOTIFICATION_DIGEST.ID)
                .from(EVENT_NOTIFICATION_DIGEST)
                .where(EVENT_NOTIFICATION_DIGEST.ORCHID_ID.eq(digest.orchidId()))
                .and(EVENT_NOTIFICATION_DIGEST.WINDOW_START_MS.eq(digest.windowStartMs()))
                .and(EVENT_NOTIFICATION_DIGEST.WINDOW_STOP_MS.eq(digest.windowStopMs()))
                .fetchOne(EVENT_NOTIFICATION_DIGEST.ID);
    }
}
