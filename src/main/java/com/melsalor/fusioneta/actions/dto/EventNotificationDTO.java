package com.melsalor.fusioneta.actions.dto;

/**
 * Wrapper for an event notification: a {@code type} discriminator and its payload.
 */
public record EventNotificationDTO(String type, EventNotificationPayloadDTO payload) {
  /**
   * Expected value of the type field; the record itself does not enforce it.
   */
  public static final String TYPE = "event-notification";
}
