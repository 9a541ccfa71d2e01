// Stand-in (stubs): part of the small com.lark.oapi.channel library that oapi-sdk 2.5.3 lacks; see LarkChannel.
package com.lark.oapi.channel.config;

import java.util.List;

/**
 * How a channel connects (app credentials, transport) and which direct messages it lets through.
 * The safety settings are kept as given; this stand-in delivers each message alone, which is what
 * they ask for with queueing off and batches of one.
 */
public class LarkChannelOptions {
    private final String appId;
    private final String appSecret;
    private final String transport;
    private final SafetyConfig safety;
    private final PolicyConfig policy;
    private final boolean includeRawEvent;

    private LarkChannelOptions(Builder builder) {
        this.appId = builder.appId;
        this.appSecret = builder.appSecret;
        this.transport = builder.transport;
        this.safety = builder.safety;
        this.policy = builder.policy;
        this.includeRawEvent = builder.includeRawEvent;
    }

    public static Builder newBuilder(String appId, String appSecret) {
        return new Builder(appId, appSecret);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getTransport() {
        return transport;
    }

    public PolicyConfig getPolicy() {
        return policy;
    }

    public static class Builder {
        private final String appId;
        private final String appSecret;
        private String transport = "websocket";
        private SafetyConfig safety = new SafetyConfig();
        private PolicyConfig policy = new PolicyConfig();
        private boolean includeRawEvent;

        private Builder(String appId, String appSecret) {
            this.appId = appId;
            this.appSecret = appSecret;
        }

        public Builder transport(String transport) {
            this.transport = transport;
            return this;
        }

        public Builder safety(SafetyConfig safety) {
            this.safety = safety;
            return this;
        }

        public Builder policy(PolicyConfig policy) {
            this.policy = policy;
            return this;
        }

        public Builder includeRawEvent(boolean includeRawEvent) {
            this.includeRawEvent = includeRawEvent;
            return this;
        }

        public LarkChannelOptions build() {
            return new LarkChannelOptions(this);
        }
    }

    public static class SafetyConfig {
        private boolean chatQueueEnabled = true;
        private final BatchText batchText = new BatchText();

        public void setChatQueueEnabled(boolean chatQueueEnabled) {
            this.chatQueueEnabled = chatQueueEnabled;
        }

        public BatchText getBatchText() {
            return batchText;
        }
    }

    public static class BatchText {
        private long delayMs;
        private long longDelayMs;
        private int maxMessages = 1;

        public void setDelayMs(long delayMs) {
            this.delayMs = delayMs;
        }

        public void setLongDelayMs(long longDelayMs) {
            this.longDelayMs = longDelayMs;
        }

        public void setMaxMessages(int maxMessages) {
            this.maxMessages = maxMessages;
        }
    }

    /** Direct-message policy: "open" lets every sender through, "allowlist" only the listed open_ids. */
    public static class PolicyConfig {
        private String dmMode = "open";
        private List<String> dmAllowlist = List.of();

        public void setDmMode(String dmMode) {
            this.dmMode = dmMode;
        }

        public void setDmAllowlist(List<String> dmAllowlist) {
            this.dmAllowlist = List.copyOf(dmAllowlist);
        }

        public boolean allows(String chatType, String senderId) {
            return !"p2p".equals(chatType) || !"allowlist".equals(dmMode) || dmAllowlist.contains(senderId);
        }
    }
}
