package com.melsalor.fusioneta.actions;

import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.util.function.Supplier;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.transaction.CannotCreateTransactionException;

/**
 * Runs a database call and turns an outage of PostgreSQL (connection refused or dropped, pool timed
 * out, no transaction could be opened) into DependencyUnavailableException, so the message is
 * retried and requeued. Every other exception, data integrity violations included, passes through
 * unchanged.
 */
public final class PostgresOutageTranslator {

    private PostgresOutageTranslator() {
    }

    public static <T> T onDatabaseOutage(Supplier<T> databaseCall) {
        try {
            return databaseCall.get();
        } catch (RuntimeException e) {
            if (isOutage(e)) {
                throw new DependencyUnavailableException("PostgreSQL", e);
            }
            throw e;
        }
    }

    /**
     * Looks through the whole cause chain: jOOQ and Spring wrap the driver's exception. SQL states
     * of class 08 are connection exceptions, and 57P01 to 57P03 a server that is shutting down or
     * not yet accepting connections.
     */
    private static boolean isOutage(Throwable e) {
        for (Throwable current = e; current != null; current = current.getCause() == current ? null : current.getCause()) {
            if (current instanceof DataAccessResourceFailureException
                    || current instanceof CannotCreateTransactionException
                    || current instanceof SQLTransientConnectionException
                    || current instanceof SQLNonTransientConnectionException
                    || current instanceof SQLRecoverableException) {
                return true;
            }
            if (current instanceof SQLException sqlException && sqlException.getSQLState() != null
                    && (sqlException.getSQLState().startsWith("08") || sqlException.getSQLState().startsWith("57P"))) {
                return true;
            }
        }
        return false;
    }
}
