package com.melsalor.fusioneta.actions.dto;

import java.util.Map;
import java.util.UUID;

/**
 * SMTP connection settings.
 */
public record SmtpServerDTO(
    String server,
    boolean enableTls,
    UUID id,
    String name,
    String username,
    String password,
    Map<String, Object> advanced) {}
