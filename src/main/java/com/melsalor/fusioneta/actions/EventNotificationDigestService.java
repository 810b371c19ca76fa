/*
 * Entry point for storing an incoming digest. It maps the DTO, rejects digests without an Orchid
 * id or a complete window, drops trigger counts missing a trigger id or number, then saves through
 * the repository under PostgresOutageTranslator. It returns the stored or reused digest id. It
 * returns empty when the digest was rejected or saving failed for a reason other than an outage.
 * Outages are rethrown to the caller, while other losses are logged with the full message.
 */
package com.melsalor.fusioneta.actions;

import com.melsalor.fusioneta.actions.domain.EventNotificationDigestDomain;
import com.melsalor.fusioneta.actions.domain.TriggerDropCountDomain;
import com.melsalor.fusioneta.actions.dto.EventNotificationDigestDTO;
import com.melsalor.fusioneta.utility.logging.EtaLoggerUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventNotificationDigestService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventNotificationDigestService.class);

    private final EventNotificationDigestRepository repository;

    public EventNotificationDigestService(EventNotificationDigestRepository repository) {
        this.repository = repository;
    }

    /**
     * The random id is kept only for a new digest; for a duplicate window the repository returns
     * the existing id instead.
     */
    public Optional<UUID> saveDigest(EventNotificationDigestDTO message, Long fusionReceiveTimeMs) {
        EventNotificationDigestDomain digest = EventNotificationDigestMapper.toDomain(
                UUID.randomUUID(),
                message,
                fusionReceiveTimeMs);
        // Validation runs before trigger filtering, so a rejected digest never reaches the
        // database.
        Optional<String> unstorableReason = unstorableReason(digest);
        if (unstorableReason.isPresent()) {
            LOGGER.error("{} Cannot store event notification digest: {}. Orchid does not resend a "
                            + "digest, so these dropped notification counts are lost. Digest: {}",
                    EtaLoggerUtil.getServerTag(digest.orchidId()), unstorableReason.get(), message);
            return Optional.empty();
        }

        // Outages are rethrown; any other storage failure is logged and reported as empty.
        EventNotificationDigestDomain storableDigest = withStorableTriggerDropCounts(digest, message);
        try {
            return Optional.of(PostgresOutageTranslator.onDatabaseOutage(() -> repository.saveDigest(storableDigest)));
        } catch (DependencyUnavailableException e) {
            // This catch must stay ahead of the generic one below, otherwise outages would be
            // logged and swallowed as empty results.
            throw e;
        } catch (Exception e) {
            LOGGER.error("{} Failed to store event notification digest. Orchid does not resend a "
                            + "digest, so these dropped notification counts are lost. Digest: {}",
                    EtaLoggerUtil.getServerTag(digest.orchidId()), message);
            // The stack trace is logged only at trace level; the error line above carries the
            // digest itself.
            LOGGER.trace("Trace: ", e);
            return Optional.empty();
        }
    }

    // Drops the counts that lack a trigger id or a number, keeping the rest of the digest.
    private static EventNotificationDigestDomain withStorableTriggerDropCounts(
            EventNotificationDigestDomain digest, EventNotificationDigestDTO message) {

        // Example: three counts, one with a null trigger id, leave storable 2 and unstorable 1.
        // The log reads "1 of 3", and a copy of the digest with the two valid counts is saved.
        List<TriggerDropCountDomain> storable = digest.triggerDropCounts().stream()
                .filter(triggerDropCount -> triggerDropCount.triggerId() != null
                        && triggerDropCount.droppedCount() != null)
                .toList();
        int unstorable = digest.triggerDropCounts().size() - storable.size();
        // When nothing is discarded, the original digest object is returned unchanged and nothing
        // is logged.
        if (unstorable == 0) {
            return digest;
        }

        LOGGER.error("{} Discarding {} of {} dropped notification counts from a digest: a count is "
                        + "missing its trigger or its number. The rest of the digest is stored, and "
                        + "Orchid does not resend a digest, so the discarded counts survive only "
                        + "here. Digest: {}",
                EtaLoggerUtil.getServerTag(digest.orchidId()), unstorable,
                digest.triggerDropCounts().size(), message);
        return digest.withTriggerDropCounts(storable);
    }

    // A digest without an Orchid id or a complete time window cannot be stored.
    private static Optional<String> unstorableReason(EventNotificationDigestDomain digest) {
        // These three values form the repository's deduplication key and its lookup condition, so
        // none of them may be null.
        if (digest.orchidId() == null) {
            return Optional.of("it carries no Orchid id");
        }
        if (digest.windowStartMs() == null || digest.windowStopMs() == null) {
            return Optional.of("its dropped notification time window is incomplete");
        }
        return Optional.empty();
    }
}
