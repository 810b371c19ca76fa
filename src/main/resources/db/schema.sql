-- Tables of the ETA service. Run at every start (CREATE TABLE IF NOT EXISTS) and read at build time
-- to generate the jOOQ classes in com.melsalor.fusion.postgres.jooq.

CREATE TABLE IF NOT EXISTS event_notification (
    id                     UUID PRIMARY KEY,
    event_id               INTEGER,
    trigger_id             INTEGER,
    event_type             VARCHAR(255),
    event_time_ms          BIGINT,
    orchid_receive_time_ms BIGINT,
    creation_time_ms       BIGINT,
    fusion_receive_time_ms BIGINT,
    orchid_id              UUID,
    metadata               JSON,
    CONSTRAINT event_notification_orchid_event_key UNIQUE (orchid_id, event_id)
);

CREATE TABLE IF NOT EXISTS event_notification_source (
    event_notification_id UUID PRIMARY KEY REFERENCES event_notification (id) ON DELETE CASCADE,
    orchid_id             UUID NOT NULL
);

CREATE TABLE IF NOT EXISTS action_taken (
    id                    UUID PRIMARY KEY,
    event_notification_id UUID NOT NULL REFERENCES event_notification (id) ON DELETE CASCADE,
    action_type           VARCHAR(64) NOT NULL,
    time_stamp_ms         BIGINT NOT NULL,
    metadata              JSON
);

CREATE TABLE IF NOT EXISTS action_result (
    id              UUID PRIMARY KEY,
    action_taken_id UUID NOT NULL REFERENCES action_taken (id) ON DELETE CASCADE,
    status          VARCHAR(64) NOT NULL,
    time_stamp_ms   BIGINT NOT NULL,
    metadata        JSON
);

CREATE TABLE IF NOT EXISTS action_throttle (
    action_id       UUID NOT NULL,
    scope_key       VARCHAR(512) NOT NULL,
    last_fired_ms   BIGINT NOT NULL,
    prev_fired_ms   BIGINT,
    skipped_count   BIGINT NOT NULL DEFAULT 0,
    last_skipped_ms BIGINT,
    PRIMARY KEY (action_id, scope_key)
);

CREATE TABLE IF NOT EXISTS event_notification_digest (
    id                     UUID PRIMARY KEY,
    orchid_id              UUID NOT NULL,
    window_start_ms        BIGINT NOT NULL,
    window_stop_ms         BIGINT NOT NULL,
    fusion_receive_time_ms BIGINT,
    metadata               JSON,
    CONSTRAINT event_notification_digest_window_key UNIQUE (orchid_id, window_start_ms, window_stop_ms)
);

CREATE TABLE IF NOT EXISTS event_notification_digest_trigger (
    id                           UUID PRIMARY KEY,
    event_notification_digest_id UUID NOT NULL REFERENCES event_notification_digest (id) ON DELETE CASCADE,
    trigger_id                   INTEGER NOT NULL,
    dropped_count                INTEGER NOT NULL,
    CONSTRAINT event_notification_digest_trigger_key UNIQUE (event_notification_digest_id, trigger_id)
);
