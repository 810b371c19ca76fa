/*
 * Builds a copy of an action whose execution data is email. The copy keeps every email field, but
 * the SMTP server value passed between username and advanced is replaced by a fixed run of eight
 * asterisks. Any other action comes back as the same instance, so callers can apply scan to every
 * action without checking its type first.
 */
package com.melsalor.fusioneta.actions;

import com.melsalor.fusioneta.actions.dto.ActionExecutionDTO;
import com.melsalor.fusioneta.actions.dto.EmailExecutionDataDTO;
import com.melsalor.fusioneta.actions.dto.SmtpServerDTO;

public final class ActionSecretScanner {

    private ActionSecretScanner() {
    }

    public static ActionExecutionDTO scan(final ActionExecutionDTO actionExecutionDTO) {
        // instanceof is false for null execution data, so such an action goes to the else branch
        // unchanged.
        if (actionExecutionDTO.executionData() instanceof final EmailExecutionDataDTO emailExecutionData) {
            SmtpServerDTO smtpServerDTO = null;
            // With no SMTP server, the copy also has none, and the remaining email fields are
            // still carried over.
            if (emailExecutionData.smtpServer() != null) {
                smtpServerDTO = new SmtpServerDTO(
                    emailExecutionData.smtpServer().server(),
                    emailExecutionData.smtpServer().enableTls(),
                    emailExecutionData.smtpServer().id(),
                    emailExecutionData.smtpServer().name(),
                    emailExecutionData.smtpServer().username(),
                    "*".repeat(8),
                    emailExecutionData.smtpServer().advanced()
                );
            }
            EmailExecutionDataDTO sanitizedExecutionData = new EmailExecutionDataDTO(
                emailExecutionData.fromEmail(),
                emailExecutionData.toEmailList(),
                emailExecutionData.ccEmailList(),
                emailExecutionData.bccEmailList(),
                smtpServerDTO,
                emailExecutionData.subject(),
                emailExecutionData.mimeType(),
                emailExecutionData.messageBody()
            );
            // Type, id and throttle are carried over as they are. Only the execution data differs
            // from the input.
            return new ActionExecutionDTO(
                actionExecutionDTO.actionType(),
                actionExecutionDTO.actionId(),
                actionExecutionDTO.throttle(),
                sanitizedExecutionData
            );
        } else {
            return actionExecutionDTO;
        }
    }
}
