package sollenor.agent.agents.model;

/**
 * What a model is built from: vendor type, model, key, sampling temperature, streaming, endpoint.
 */
public record ModelSelector(String type,
                            String modelName,
                            String apiKey,
                            double temperature,
                            boolean stream,
                            String baseUrl,
                            String protocol) {
}
