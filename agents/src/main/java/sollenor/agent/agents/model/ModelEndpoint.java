package sollenor.agent.agents.model;

import java.util.Locale;

/**
 * The wire protocol of a custom model endpoint.
 */
public final class ModelEndpoint {
    private ModelEndpoint() {
    }

    /** The saved protocol in lower case; a blank one means the OpenAI protocol. */
    public static String protocol(String saved) {
        return saved == null || saved.isBlank() ? "openai" : saved.trim().toLowerCase(Locale.ROOT);
    }
}
