package sollenor.agent.agents.tool;

/**
 * Marks a bean whose {@code @Tool} methods the agent may call.
 */
public interface AgentToolModule {
}
