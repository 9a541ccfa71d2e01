package sollenor.agent.network.dto;

/** The model a user picks: a saved connection and one of its models. */
public record SetModel(String providerId, String modelName) {
}
