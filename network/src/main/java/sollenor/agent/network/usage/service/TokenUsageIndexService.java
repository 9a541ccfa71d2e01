package sollenor.agent.network.usage.service;

/**
 * The token usage index. Nothing in this backend reads or writes the index yet, so it has no
 * members. ResetOperationAspect names it in its guard pointcut, and a pointcut that names a
 * missing type guards nothing, so the type must exist.
 */
public class TokenUsageIndexService {
}
