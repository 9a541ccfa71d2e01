/*
 * Holds the Feishu channel settings, normalising the sender allowlist and rejecting out-of-range
 * limits when the record is built. isReady then decides whether the channel may start, and
 * toString keeps the app credentials out of logs.
 */
package sollenor.agent.feishu.config;

import java.util.List;
import java.util.Objects;

public record FeishuConfigData(
        boolean enabled,
        String appId,
        String appSecret,
        List<String> allowedSenderIds,
        int heartbeatSeconds,
        int executionTimeoutSeconds,
        int queueTimeoutSeconds,
        int maxQueuedPerSession,
        int maxConcurrentRuns) {

    public FeishuConfigData {
        // A null list becomes empty. Null and blank ids are dropped, the rest are stripped, and
        // duplicates are removed after stripping, so [" a", "a", ""] becomes ["a"]. The result
        // comes from toList and is unmodifiable.
        allowedSenderIds = allowedSenderIds == null ? List.of() : allowedSenderIds.stream()
                .filter(Objects::nonNull)
                .filter(id -> !id.isBlank())
                .map(String::strip)
                .distinct()
                .toList();
        // More than one distinct sender is rejected, but zero passes here and only makes isReady
        // false. All ranges are inclusive, for example a heartbeatSeconds of 30 or 600 is
        // accepted.
        if (allowedSenderIds.size() > 1
                || heartbeatSeconds < 30 || heartbeatSeconds > 600
                || executionTimeoutSeconds < 60 || executionTimeoutSeconds > 3600
                || queueTimeoutSeconds < 60 || queueTimeoutSeconds > 3600
                || maxQueuedPerSession < 1 || maxQueuedPerSession > 20
                || maxConcurrentRuns < 1 || maxConcurrentRuns > 4) {
            throw new IllegalArgumentException("飞书配置超出允许范围");
        }
    }

    public static FeishuConfigData disabled() {
        // These defaults fall inside the constructor's ranges, so building them never throws, and
        // isReady is false because the record is disabled and the allowlist is empty.
        return new FeishuConfigData(false, "", "", List.of(), 60, 600, 600, 5, 2);
    }

    public boolean isReady() {
        return enabled
                && appId != null && !appId.isBlank()
                && appSecret != null && !appSecret.isBlank()
                && allowedSenderIds.size() == 1;
    }

    @Override
    public String toString() {
        // Leaves out every field except enabled, not only the app ID and secret.
        return "FeishuConfigData[enabled=" + enabled + ", credentials=<REDACTED>]";
    }
}
