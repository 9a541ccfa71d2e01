package sollenor.agent.agents.agent;

/** An image sent with a user message. */
public record AgentImageAttachment(String mediaType, byte[] data) {
}
