package sollenor.agent.agents.config;

import sollenor.agent.agents.storage.AgentStorageProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The local settings file, {@code <storage root>/config.json}: the model connections the user saved.
 */
@Service
@RequiredArgsConstructor
public class LocalConfigService {

    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final AgentStorageProperties storage;

    public Path getConfigPath() {
        return storage.getRootDirectory().resolve("config.json");
    }

    /** The saved model connections; none when the file does not exist yet. */
    public ModelConfigData loadModelConfig() {
        Path path = getConfigPath();
        if (!Files.isRegularFile(path)) {
            return new ModelConfigData();
        }
        try {
            return JSON.readValue(path.toFile(), ModelConfigData.class);
        } catch (IOException exception) {
            throw new IllegalStateException("模型配置读取失败，请检查模型设置");
        }
    }

    @Data
    public static class ModelConfigData {
        private List<ProviderConfigData> providers = List.of();
    }

    /** One saved connection: a vendor type, its endpoint and key, and its models. */
    @Data
    public static class ProviderConfigData {
        private String id;
        private String type;
        private String protocol;
        private String baseUrl;
        private String apiKey;
        private Boolean isEnabled;
        private List<ModelEntry> models = List.of();
    }

    @Data
    public static class ModelEntry {
        private String name;
        private String modelName;
        private Boolean vision;
    }
}
