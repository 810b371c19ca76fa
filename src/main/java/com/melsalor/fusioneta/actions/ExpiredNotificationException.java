/*
 * Unchecked exception that carries a message together with its underlying cause.
 */
package com.melsalor.fusioneta.actions;

public class ExpiredNotificationException extends RuntimeException {

    public ExpiredNotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
