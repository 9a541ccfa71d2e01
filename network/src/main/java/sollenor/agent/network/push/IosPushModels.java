/*
 * Immutable records and enums for iOS push: APNs provider credentials, per-device token
 * registrations with per-category opt-ins, notices, and PushState, which bundles all three.
 * Compact constructors turn null strings into empty or default values and strip whitespace, so
 * configured() and hasApnsToken() can call isBlank without null guards. The with-methods and
 * PushState's List.copyOf keep instances unmodifiable. The toString overrides leave out the
 * private key and the device token.
 */
package sollenor.agent.network.push;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * iOS 主动推送：APNs provider 凭据、设备令牌登记与通知偏好。
 */
public final class IosPushModels {

    private IosPushModels() {
    }

    /** 推送分类开关。 */
    public enum PushCategory {
        COMPANION,
        SIGNAL,
        AUTOMATION
    }

    public enum ApnsEnvironment {
        SANDBOX,
        PRODUCTION;

        /**
         * Only a case-insensitive match of "production" after stripping selects PRODUCTION; null,
         * blank or anything else, such as "prod", falls back to SANDBOX.
         */
        public static ApnsEnvironment parse(String raw) {
            if (raw != null && "production".equalsIgnoreCase(raw.strip())) {
                return PRODUCTION;
            }
            return SANDBOX;
        }

        public String wireValue() {
            return this == PRODUCTION ? "production" : "sandbox";
        }
    }

    /** 私钥仅写入入参，禁止在返回体外泄。 */
    public record ApnsConfig(
            boolean enabled,
            String teamId,
            String keyId,
            String bundleId,
            @JsonProperty(access = JsonProperty.Access.WRITE_ONLY) String privateKeyPem,
            boolean sandbox) {

        /**
         * Nulls become empty strings and a null or blank bundleId takes the default, so
         * configured() never sees null; the two booleans pass through unchanged.
         */
        public ApnsConfig {
            teamId = teamId == null ? "" : teamId.strip();
            keyId = keyId == null ? "" : keyId.strip();
            bundleId = bundleId == null || bundleId.isBlank() ? "com.example.recordagent" : bundleId.strip();
            privateKeyPem = privateKeyPem == null ? "" : privateKeyPem.strip();
        }

        public static ApnsConfig defaults() {
            return new ApnsConfig(false, "", "", "com.example.recordagent", "", true);
        }

        /**
         * Requires all four credentials to be non-blank and ignores enabled; since the constructor
         * never leaves bundleId blank, only the other three can fail here.
         */
        public boolean configured() {
            return !teamId.isBlank() && !keyId.isBlank() && !bundleId.isBlank() && !privateKeyPem.isBlank();
        }

        /** 日志安全摘要，不含私钥。 */
        @Override
        public String toString() {
            return "ApnsConfig{enabled=" + enabled
                    + ", teamId='" + teamId + '\''
                    + ", keyId='" + keyId + '\''
                    + ", bundleId='" + bundleId + '\''
                    + ", sandbox=" + sandbox
                    + ", configured=" + configured() + '}';
        }

        /**
         * Repeating WRITE_ONLY on the accessor lets Jackson read privateKeyPem from request bodies
         * while leaving it out of serialized responses.
         */
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        public String privateKeyPem() {
            return privateKeyPem;
        }
    }

    /** 每设备一条登记。 */
    public record DeviceRegistration(
            String ownerId,
            String deviceId,
            String deviceToken,
            ApnsEnvironment environment,
            String appVersion,
            boolean companionPushEnabled,
            boolean signalPushEnabled,
            boolean automationPushEnabled,
            Instant updatedAt) {

        public DeviceRegistration {
            ownerId = ownerId == null ? "" : ownerId.strip();
            deviceId = deviceId == null ? "" : deviceId.strip();
            // The token is reduced to lowercase hex, so differently formatted copies of one token
            // compare equal.
            deviceToken = normalizeToken(deviceToken);
            environment = environment == null ? ApnsEnvironment.SANDBOX : environment;
            appVersion = appVersion == null ? "" : appVersion.strip();
        }

        public boolean allows(PushCategory category) {
            // Exhaustive over the three categories; a null category throws NullPointerException
            // rather than falling back to a default.
            return switch (category) {
                case COMPANION -> companionPushEnabled;
                case SIGNAL -> signalPushEnabled;
                case AUTOMATION -> automationPushEnabled;
            };
        }

        public boolean hasApnsToken() {
            return !deviceToken.isBlank();
        }

        /**
         * Drops every non-hex character, then lowercases: "<AB CD 12>" becomes "abcd12". A token
         * with no hex digits becomes empty, so hasApnsToken() reports false.
         */
        public static String normalizeToken(String raw) {
            if (raw == null) {
                return "";
            }
            return raw.replaceAll("[^0-9a-fA-F]", "").toLowerCase();
        }

        @Override
        public String toString() {
            // Omits ownerId, the token itself, appVersion and the category flags.
            return "DeviceRegistration{deviceId='" + deviceId + '\''
                    + ", hasToken=" + hasApnsToken()
                    + ", environment=" + environment + '}';
        }
    }

    /** 主动推送通知（待送达或在客户端内展示）。 */
    public record IosNotice(
            String id,
            String ownerId,
            PushCategory category,
            String kind,
            String title,
            String body,
            String sessionId,
            String routeTarget,
            Instant createdAt,
            boolean acknowledged,
            String apnsStatus) {

        /**
         * id and createdAt are kept as given and may be null. A null apnsStatus becomes
         * NOT_CONFIGURED, and a blank title or routeTarget takes a default ("chat" for the route).
         */
        public IosNotice {
            ownerId = ownerId == null ? "" : ownerId.strip();
            category = category == null ? PushCategory.COMPANION : category;
            kind = kind == null ? "" : kind.strip();
            title = title == null || title.isBlank() ? "RecordAgent 提醒" : title.strip();
            body = body == null ? "" : body.strip();
            sessionId = sessionId == null ? "" : sessionId.strip();
            routeTarget = routeTarget == null || routeTarget.isBlank() ? "chat" : routeTarget.strip();
            apnsStatus = apnsStatus == null ? "NOT_CONFIGURED" : apnsStatus.strip();
        }

        public IosNotice withAcknowledged(boolean ack) {
            // Copies go back through the compact constructor, which re-strips values that are
            // already stripped, leaving them unchanged.
            return new IosNotice(id, ownerId, category, kind, title, body, sessionId, routeTarget, createdAt, ack, apnsStatus);
        }

        public IosNotice withApnsStatus(String nextStatus) {
            return new IosNotice(id, ownerId, category, kind, title, body, sessionId, routeTarget, createdAt, acknowledged, nextStatus);
        }
    }

    public record PushState(
            ApnsConfig apnsConfig,
            List<DeviceRegistration> devices,
            List<IosNotice> notices) {

        public PushState {
            // Copying makes both lists unmodifiable snapshots, so later changes to a caller's list
            // are not seen; List.copyOf throws on any null element.
            apnsConfig = apnsConfig == null ? ApnsConfig.defaults() : apnsConfig;
            devices = devices == null ? List.of() : List.copyOf(devices);
            notices = notices == null ? List.of() : List.copyOf(notices);
        }

        public static PushState defaults() {
            return new PushState(ApnsConfig.defaults(), List.of(), List.of());
        }
    }
}
