/*
 * Checks that PostgresOutageTranslator.onDatabaseOutage turns a failure to reach PostgreSQL into
 * DependencyUnavailableException and lets other database errors through unchanged. The outage case
 * uses a repository built by hand on a data source aimed at a port where nothing listens. The
 * pass-through case uses the Spring-wired repository against the test database, where a constraint
 * violation is the failure.
 */
package com.melsalor.fusioneta.actions;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melsalor.fusioneta.EtaApplicationTest;
import com.melsalor.fusioneta.actions.domain.ActionTakenDomain;
import com.melsalor.fusioneta.actions.domain.EventNotificationDomain;

import java.net.ServerSocket;
import java.util.UUID;

import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class PostgresOutageTranslatorTest extends EtaApplicationTest {

    @Autowired
    private ActionRepository repository;

    @Test
    void anUnreachableDatabaseIsAnOutage() throws Exception {
        // Binding port 0 makes the OS pick a free port, and leaving the try block closes the
        // socket, so the port is known and nothing listens on it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only this hand-built instance points at the closed port; the wired repository keeps its
        // working connection.
        ActionRepository unreachable = new ActionRepository(DSL.using(
                new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:" + closedPort + "/fusion_eta"), SQLDialect.POSTGRES));
        // Any well-formed notification will do, because the save fails while connecting, before
        // its field values matter.
        EventNotificationDomain notification =
                new EventNotificationDomain(UUID.randomUUID(), 1, 1, "motion", 1L, 1L, 1L, 1L, UUID.randomUUID(), null);

        // A read and a write are both checked, so both paths must go through the translation.
        assertThatThrownBy(() -> PostgresOutageTranslator.onDatabaseOutage(() -> unreachable.actionsRecorded(UUID.randomUUID())))
                .isInstanceOf(DependencyUnavailableException.class).hasMessageStartingWith("PostgreSQL is unavailable");
        assertThatThrownBy(() -> PostgresOutageTranslator.onDatabaseOutage(() -> unreachable.saveNotification(notification)))
                .isInstanceOf(DependencyUnavailableException.class);
    }

    @Test
    void aForeignKeyViolationPassesThrough() {
        // Both parent ids are random UUIDs with no stored row, so the insert breaks a foreign key.
        ActionTakenDomain orphan = new ActionTakenDomain(UUID.randomUUID(), UUID.randomUUID(), null, "post_webhook", 1L,
                UUID.randomUUID(), ActionOutcome.SUCCESS, null, 1L);

        // The block lambda returns null because saveActionTaken is called only for its effect,
        // while onDatabaseOutage takes a callable that yields a value.
        assertThatThrownBy(() -> PostgresOutageTranslator.onDatabaseOutage(() -> {
            repository.saveActionTaken(orphan);
            return null;
        })).isInstanceOf(DataIntegrityViolationException.class);
    }
}
