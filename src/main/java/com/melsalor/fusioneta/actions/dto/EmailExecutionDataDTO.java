package com.melsalor.fusioneta.actions.dto;

import java.util.List;

/**
 * Rendered email execution payload.
 */
public record EmailExecutionDataDTO(
    String fromEmail,
    List<String> toEmailList,
    List<String> ccEmailList,
    List<String> bccEmailList,
    SmtpServerDTO smtpServer,
    String subject,
    String mimeType,
    String messageBody)
    implements ActionExecutionDataDTO {}
