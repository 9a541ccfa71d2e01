/*
 * Defines the trial connection view and its save request. Each has a shorter constructor that
 * omits bankId and a withBankId copy that swaps only that field. Connect's toString hides all of
 * its values, including the token.
 */
package sollenor.agent.network.memory.dto;

public final class MemoryTrialDtos {
    private MemoryTrialDtos() {
    }

    public record Connection(long version, boolean configured, String endpoint,
                             String processingChain, boolean secureTransport,
                             boolean credentialConfigured, String recipientFingerprint,
                             String message, String bankId) {
        /**
         * Without a bankId the view gets "", which the trial controller then displays as the
         * automatic bank id.
         */
        public Connection(long version, boolean configured, String endpoint,
                          String processingChain, boolean secureTransport,
                          boolean credentialConfigured, String recipientFingerprint,
                          String message) {
            this(version, configured, endpoint, processingChain, secureTransport,
                    credentialConfigured, recipientFingerprint, message, "");
        }

        /**
         * Returns a new record and leaves the original unchanged.
         */
        public Connection withBankId(String value) {
            return new Connection(version, configured, endpoint, processingChain, secureTransport,
                    credentialConfigured, recipientFingerprint, message, value);
        }
    }

    public record Connect(long expectedVersion, String endpoint, String token, boolean clearToken,
                          String processingChain, boolean acceptTrialRisks,
                          boolean allowPlaintext, String requestId,
                          String bankId) {
        /**
         * Here an omitted bankId is null, not "", and the controller passes a null bankId through
         * unchanged.
         */
        public Connect(long expectedVersion, String endpoint, String token, boolean clearToken,
                       String processingChain, boolean acceptTrialRisks,
                       boolean allowPlaintext, String requestId) {
            this(expectedVersion, endpoint, token, clearToken, processingChain,
                    acceptTrialRisks, allowPlaintext, requestId, null);
        }

        /**
         * Copies every other component, so clearToken, acceptTrialRisks and requestId survive the
         * controller's normalization.
         */
        public Connect withBankId(String value) {
            return new Connect(expectedVersion, endpoint, token, clearToken, processingChain,
                    acceptTrialRisks, allowPlaintext, requestId, value);
        }

        @Override
        public String toString() {
            return "MemoryTrialConnect{configuration=REDACTED}";
        }
    }
}
