package sollenor.agent.agents.memory;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Recalls remembered fragments for a query. A result always carries a status; fragments come only
 * with SUCCESS, and each tells through {@code stillCurrent} whether it may still be used.
 */
@FunctionalInterface
public interface MemoryRecallPort {

    Result recall(Request request);

    record Request(String owner, String query, int tokenBudget, int topK, MemorySourceRegistry.Channel channel,
                   BooleanSupplier cancelled) {
    }

    record Result(Status status, List<Fragment> fragments) {
        public static Result empty(Status status) {
            return new Result(status, List.of());
        }
    }

    record Fragment(String source, String content, BooleanSupplier stillCurrent) {
    }

    enum Status {
        SUCCESS, EMPTY, NOT_CONFIGURED, NOT_AUTHORIZED, PAUSED, CANCELLED, TIMEOUT, UNAVAILABLE, BUDGET_EXHAUSTED,
        INVALID_RESULT
    }
}
