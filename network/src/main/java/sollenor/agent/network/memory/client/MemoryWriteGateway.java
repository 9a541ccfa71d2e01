package sollenor.agent.network.memory.client;

import sollenor.agent.agents.memory.MemorySourceRegistry;

import java.time.Instant;
import java.util.function.BooleanSupplier;

/**
 * Sends one remembered user message to the remote recipient and follows its processing.
 */
public interface MemoryWriteGateway {

    String recipientFingerprint();

    Outcome submit(Write request, BooleanSupplier cancelled);

    Outcome query(String operationId, MemoryRemoteGateway.Target target, BooleanSupplier cancelled);

    /** ACCEPTED: the write was taken; PENDING: still processed; UNKNOWN: no trustworthy answer. */
    enum Outcome {
        ACCEPTED, PENDING, SUCCEEDED, FAILED, UNKNOWN
    }

    record Write(MemoryRemoteGateway.Target target, String operationId, Instant occurredAt,
                 MemorySourceRegistry.Channel channel, String content) {
        @Override
        public String toString() {
            // Keeps the user's text out of logs.
            return "MemoryWrite{content=REDACTED}";
        }
    }
}
