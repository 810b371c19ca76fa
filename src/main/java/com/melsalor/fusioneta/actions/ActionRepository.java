/*
 * Persists event notifications and the actions taken for them through jOOQ. saveNotification
 * inserts a notification keyed on the (orchid id, event id) pair. A repeat of that pair yields the
 * first row's id, so actionsRecorded can report whether any action_taken already references it.
 * saveActionTaken writes an action_taken row and its action_result row in one transaction. JSON
 * metadata goes through toJson before storage.
 */
package com.melsalor.fusioneta.actions;

import static com.melsalor.fusion.postgres.jooq.Tables.ACTION_RESULT;
import static com.melsalor.fusion.postgres.jooq.Tables.ACTION_TAKEN;
import static com.melsalor.fusion.postgres.jooq.Tables.EVENT_NOTIFICATION;
import static com.melsalor.fusion.postgres.jooq.Tables.EVENT_NOTIFICATION_SOURCE;
import static com.melsalor.fusioneta.utility.logging.EtaLoggerUtil.getActionTakenTag;
import static com.melsalor.fusioneta.utility.logging.EtaLoggerUtil.getEventNotificationTag;
import static com.melsalor.fusioneta.utility.logging.EtaLoggerUtil.getServerEventTriggerTag;

import com.fasterxml.jackson.databind.JsonNode;
import com.melsalor.fusioneta.actions.domain.ActionTakenDomain;
import com.melsalor.fusioneta.actions.domain.EventNotificationDomain;

import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.JSON;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class ActionRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionRepository.class);

    private final DSLContext dsl;

    public ActionRepository(DSLContext dsl) {
        this.dsl = dsl;
    }

    /**
     * Persist the notification idempotently.
     *
     * @return {@code id} when the row was inserted, otherwise the {@code id} of the existing row
     */
    public UUID saveNotification(final EventNotificationDomain notification) {
        // The insert, the optional source insert and the lookup of an existing id share one
        // transaction. The source row is therefore never committed without its notification row.
        return dsl.transactionResult(config -> {
            DSLContext ctx = DSL.using(config);
            // ON CONFLICT DO NOTHING on (orchid_id, event_id) makes execute return 0 instead of
            // raising a duplicate-key error when that pair already exists. PostgreSQL requires a
            // unique index or constraint on those columns for this conflict target.
            int inserted = ctx.insertInto(EVENT_NOTIFICATION)
                    .set(EVENT_NOTIFICATION.ID, notification.id())
                    .set(EVENT_NOTIFICATION.EVENT_ID, notification.eventId())
                    .set(EVENT_NOTIFICATION.TRIGGER_ID, notification.triggerId())
                    .set(EVENT_NOTIFICATION.EVENT_TYPE, notification.eventType())
                    .set(EVENT_NOTIFICATION.EVENT_TIME_MS, notification.eventTimeMs())
                    .set(EVENT_NOTIFICATION.ORCHID_RECEIVE_TIME_MS, notification.orchidReceiveTimeMs())
                    .set(EVENT_NOTIFICATION.CREATION_TIME_MS, notification.creationTimeMs())
                    .set(EVENT_NOTIFICATION.FUSION_RECEIVE_TIME_MS, notification.fusionReceiveTimeMs())
                    .set(EVENT_NOTIFICATION.ORCHID_ID, notification.orchidId())
                    .set(EVENT_NOTIFICATION.METADATA, toJson(notification.metadata()))
                    .onConflict(EVENT_NOTIFICATION.ORCHID_ID, EVENT_NOTIFICATION.EVENT_ID)
                    .doNothing()
                    .execute();
            if (inserted > 0) {
                // The source row is written only when an orchid id is present. Otherwise only the
                // notification row is stored.
                if (notification.orchidId() != null) {
                    ctx.insertInto(EVENT_NOTIFICATION_SOURCE)
                            .set(EVENT_NOTIFICATION_SOURCE.EVENT_NOTIFICATION_ID, notification.id())
                            .set(EVENT_NOTIFICATION_SOURCE.ORCHID_ID, notification.orchidId())
                            .execute();
                }
                LOGGER.debug("{} Saved notification.", getServerEventTriggerTag(notification.orchidId(), notification.eventId(), notification.triggerId()));
                return notification.id();
            }
            // A zero insert count means another row already holds the pair. That row's id is
            // returned instead of notification.id(), so callers must use the returned id rather
            // than the one they generated.
            UUID existingId = findExistingNotificationId(ctx, notification);
            LOGGER.debug("{} Notification already exists; reusing id {}", getServerEventTriggerTag(notification.orchidId(), notification.eventId(), notification.triggerId()), existingId);
            return existingId;
        });
    }

    /** Quick check to see if actions have already been saved (processed). */
    public boolean actionsRecorded(final UUID eventNotificationId) {
        // True as soon as one action_taken row references the notification. action_result rows are
        // not consulted.
        return dsl.fetchExists(dsl.selectFrom(ACTION_TAKEN)
                .where(ACTION_TAKEN.EVENT_NOTIFICATION_ID.eq(eventNotificationId)));
    }

    /**
     * Insert an action_taken and its action_result.
     *
     * @throws org.springframework.dao.DataIntegrityViolationException if the parent event_notification has been
     *                                                                 deleted. Callers decide whether to treat this
     *                                                                 as benign.
     */
    public void saveActionTaken(final ActionTakenDomain actionTaken) {
        // Both inserts run in one transaction. If the result insert fails, the action_taken insert
        // is rolled back too, and the exception propagates to the caller.
        dsl.transaction(config -> {
            DSLContext ctx = DSL.using(config);
            ctx.insertInto(ACTION_TAKEN)
                    .set(ACTION_TAKEN.ID, actionTaken.id())
                    .set(ACTION_TAKEN.EVENT_NOTIFICATION_ID, actionTaken.eventNotificationId())
                    .set(ACTION_TAKEN.ACTION_TYPE, actionTaken.actionType())
                    .set(ACTION_TAKEN.TIME_STAMP_MS, actionTaken.actionTakenTimeStampMs())
                    .set(ACTION_TAKEN.METADATA, toJson(actionTaken.actionMetadata()))
                    .execute();
            // Status is stored as the enum constant's name, e.g. "SUCCESS" or "THROTTLED".
            ctx.insertInto(ACTION_RESULT)
                    .set(ACTION_RESULT.ID, actionTaken.resultId())
                    .set(ACTION_RESULT.ACTION_TAKEN_ID, actionTaken.id())
                    .set(ACTION_RESULT.STATUS, actionTaken.resultStatus().name())
                    .set(ACTION_RESULT.TIME_STAMP_MS, actionTaken.resultTimeStampMs())
                    .set(ACTION_RESULT.METADATA, toJson(actionTaken.resultMetadata()))
                    .execute();
        });
        // Logged only after the transaction has committed, because a failure inside it would have
        // thrown first.
        LOGGER.debug("Saved action_taken {} for event_notification {}", getActionTakenTag(actionTaken), getEventNotificationTag(actionTaken));
    }

    /** Presence-based: a {@code null} or JSON-null node becomes SQL NULL; any other node is stored verbatim. */
    static JSON toJson(final JsonNode metadata) {
        // A Java null and Jackson's NullNode both become SQL NULL. An empty object node, by
        // contrast, is stored as "{}".
        if (metadata == null || metadata.isNull()) {
            return null;
        }
        return JSON.valueOf(metadata.toString());
    }

    /**
     * IS NOT DISTINCT FROM lets a null orchid id or event id match a stored null, which a plain
     * equality would never do. fetchOne returns null when no row matches.
     */
    private static UUID findExistingNotificationId(DSLContext ctx, EventNotificationDomain notification) {
        return ctx.select(EVENT_NOTIFICATION.ID)
                .from(EVENT_NOTIFICATION)
                .where(EVENT_NOTIFICATION.ORCHID_ID.isNotDistinctFrom(notification.orchidId()))
                .and(EVENT_NOTIFICATION.EVENT_ID.isNotDistinctFrom(notification.eventId()))
                .fetchOne(EVENT_NOTIFICATION.ID);
    }
}
