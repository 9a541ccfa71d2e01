/*
 * Holds the request and response records of the reset flow as nested records in a holder that
 * cannot be instantiated. Preview hands out a token, an expiry in clock millis, a scope version
 * and a generation, and a later Confirm must echo the token and scope back. Status mirrors the
 * barrier state plus a derived retryable flag and an aggregated remote status.
 */
package sollenor.agent.network.reset.dto;

import java.util.List;

public final class ResetDtos {
    private ResetDtos() {
    }

    public record Preview(String confirmationToken,
                          long expiresAt,
                          String scopeVersion,
                          long generation,
                          List<String> deletes,
                          List<String> preserves,
                          String limitation) {
    }

    public record Confirm(String confirmationToken,
                          String confirmationText,
                          String requestId,
                          String scopeVersion) {
    }

    public record Retry(boolean confirmed) {
    }

    public record Status(String resetId,
                         long revision,
                         long generation,
                         String status,
                         List<String> completedSteps,
                         String message,
                         boolean retryable,
                         String remoteStatus) {
    }
}
