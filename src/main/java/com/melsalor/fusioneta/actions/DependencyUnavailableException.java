package com.melsalor.fusioneta.actions;

/**
 * Raised when a dependency such as Fusion or the database cannot be used, for a reason that
 * does not depend on the message being processed.
 */
public class DependencyUnavailableException extends RuntimeException {
    public DependencyUnavailableException(String dependency, Throwable cause) {
        // Produces messages such as "Fusion is unavailable: <cause message>". cause must be
        // non-null.
        super(dependency + " is unavailable: " + cause.getMessage(), cause);
    }
}
