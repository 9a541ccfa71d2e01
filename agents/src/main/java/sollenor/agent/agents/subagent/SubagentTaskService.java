package sollenor.agent.agents.subagent;

/**
 * Background tasks run by subagents. The runtime starts no subagent task yet, so it has no
 * members. ResetOperationAspect names it in its pointcuts, and a pointcut that names a missing
 * type guards nothing, so the type must exist.
 */
public class SubagentTaskService {
}
