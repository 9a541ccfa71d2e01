package sollenor.agent.network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The config.json a test starts the backend with: one provider on the LLM stand-in and, given an app id, the Feishu bot that answers ou_owner. */
public final class StandInConfig {

    private StandInConfig() {
    }

    public static void write(Path root, String llmBaseUrl, boolean vision, String feishuAppId) {
        String feishu = feishuAppId == null ? "" : """
                ,"feishu":{"enabled":true,"appId":"%s","appSecret":"secret","allowedSenderIds":["ou_owner"]}""".formatted(feishuAppId);
        try {
            Files.writeString(root.resolve("config.json"), """
                    {"providers":[{"id":"p1","type":"custom","protocol":"openai","baseUrl":"%s","apiKey":"k",
                     "isEnabled":true,"models":[{"name":"stand-in"%s}]}]%s}""".formatted(llmBaseUrl, vision ? ",\"vision\":true" : "", feishu));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
