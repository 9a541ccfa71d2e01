/*
 * Reads the feishu object of the local config file into a FeishuConfigData, falling back to
 * FeishuConfigData.disabled() whenever the file, the section or its contents cannot be used. Each
 * load call rereads the file, so nothing is kept between calls, while the open platform base
 * address comes separately from a Spring property.
 */
package sollenor.agent.feishu.config;

import sollenor.agent.agents.config.LocalConfigService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The Feishu bot settings: the {@code feishu} section of {@code <storage root>/config.json}, read
 * when the channel starts. A missing file or section, or values outside the allowed ranges, give
 * the disabled configuration.
 */
@Component
@Slf4j
public class FeishuProperties {

    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final LocalConfigService localConfig;
    private final String openBaseUrl;

    public FeishuProperties(LocalConfigService localConfig,
                            @Value("${sollenor.feishu.open-base-url:https://open.feishu.cn}") String openBaseUrl) {
        this.localConfig = localConfig;
        this.openBaseUrl = openBaseUrl;
    }

    /**
     * Fields missing from the section arrive as null in the boxed Section components and take the
     * matching value of disabled(). For example, {"enabled": true, "heartbeatSeconds": 30} keeps
     * 30 and takes every other number from the disabled defaults.
     */
    public FeishuConfigData load() {
        Path path = localConfig.getConfigPath();
        if (!Files.isRegularFile(path)) {
            return FeishuConfigData.disabled();
        }
        try {
            // path gives a missing node rather than null when there is no feishu key, so the
            // isObject test below covers both an absent key and a value that is not an object.
            JsonNode node = JSON.readTree(path.toFile()).path("feishu");
            if (!node.isObject()) {
                return FeishuConfigData.disabled();
            }
            Section section = JSON.treeToValue(node, Section.class);
            FeishuConfigData defaults = FeishuConfigData.disabled();
            // Only a literal true turns the channel on; false, null or an absent flag leave it
            // off.
            return new FeishuConfigData(Boolean.TRUE.equals(section.enabled()), section.appId(), section.appSecret(),
                    section.allowedSenderIds(),
                    or(section.heartbeatSeconds(), defaults.heartbeatSeconds()),
                    or(section.executionTimeoutSeconds(), defaults.executionTimeoutSeconds()),
                    or(section.queueTimeoutSeconds(), defaults.queueTimeoutSeconds()),
                    or(section.maxQueuedPerSession(), defaults.maxQueuedPerSession()),
                    or(section.maxConcurrentRuns(), defaults.maxConcurrentRuns()));
        } catch (IOException | IllegalArgumentException exception) {
            // Only the exception's class name is logged, so neither its message nor any value from
            // the file reaches the log.
            log.warn("飞书配置无效，渠道保持停用：errorType={}", exception.getClass().getSimpleName());
            return FeishuConfigData.disabled();
        }
    }

    /** The Feishu open platform address the API client talks to. */
    public String openBaseUrl() {
        return openBaseUrl;
    }

    /**
     * A configured zero is kept, since only null falls back.
     */
    private static int or(Integer value, int fallback) {
        return value == null ? fallback : value;
    }

    private record Section(Boolean enabled, String appId, String appSecret, List<String> allowedSenderIds,
                           Integer heartbeatSeconds, Integer executionTimeoutSeconds, Integer queueTimeoutSeconds,
                           Integer maxQueuedPerSession, Integer maxConcurrentRuns) {
    }
}
