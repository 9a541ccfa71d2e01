package sollenor.agent.network.dto;

/** Whether a model answered a connection test, and what was seen. */
public record ModelConnectionResult(boolean success, String message) {
}
