/*
 * Wraps a dropped-notification digest payload under a type discriminator string.
 */
package com.melsalor.fusioneta.actions.dto;

public record EventNotificationDigestDTO(String type, EventNotificationDigestPayloadDTO payload) {
  public static final String TYPE = "event-notification-digest";
}
