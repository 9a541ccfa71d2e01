package sollenor.agent.network.memory.client;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Asks the remote recipient for memories that match a query.
 */
public interface MemoryRecallGateway {

    String recipientFingerprint();

    List<Candidate> recall(Query request, Control control);

    record Query(String spaceId, String query, int maxTokens, int limit) {
    }

    /** The call ends by {@code deadlineNanos} (System.nanoTime) or once {@code cancellation} says so. */
    record Control(long deadlineNanos, BooleanSupplier cancellation) {
        public boolean isCancelled() {
            return cancellation.getAsBoolean();
        }
    }

    record Candidate(String text, List<String> documentIds, boolean completeProvenance) {
    }
}
