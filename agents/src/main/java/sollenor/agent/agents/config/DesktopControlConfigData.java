package sollenor.agent.agents.config;

/**
 * The desktop control settings: whether the agent may drive this computer through the
 * agent-desktop CLI, and the CLI's path (blank: look it up by name).
 */
public record DesktopControlConfigData(boolean enabled, String cliPath) {
}
