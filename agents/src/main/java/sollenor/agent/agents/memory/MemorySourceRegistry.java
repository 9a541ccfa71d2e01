package sollenor.agent.agents.memory;

import java.time.Instant;
import java.util.Optional;

/**
 * Where remembered conversation comes from. A completed turn is offered with {@link #capture};
 * the receipt it yields stays valid only while {@link #isCurrent} says so.
 */
public interface MemorySourceRegistry {

    Optional<Receipt> capture(Source source);

    boolean isCurrent(Receipt receipt);

    void recordRemoteOperation(Receipt receipt, String operationId);

    /** Counts a completed turn whose text was not offered, by channel and reason (1 to 40 of A-Z and _). */
    void skip(Channel channel, String reason);

    enum Channel {
        DESKTOP, FEISHU
    }

    /** A captured source under the authorization revision and reset generation it was taken in. */
    record Receipt(String sourceId, String spaceId, long authorizationRevision, long generation) {
    }

    /** One user message of a completed turn; the text itself stays in the transcript. */
    record Source(String owner, long generation, String sessionId, String turnId, String messageId,
                  Instant occurredAt, Channel channel, String contentHash) {
    }
}
