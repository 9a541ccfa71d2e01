/*
 * Defines the JSON request and response records for iOS push, plus converters from the stored
 * models in IosPushModels. DeviceSummary.from and IosNoticeResponse.from turn DeviceRegistration
 * and IosNotice records into response form, and IosPushStatusResponse carries lists of both next
 * to config fields and counts. DeviceSummary holds only a shortened token prefix and never the
 * full device token.
 */
package sollenor.agent.network.push;

import java.time.Instant;
import java.util.List;

public final class IosPushDtos {

    /**
     * The private constructor keeps this holder of nested records from being instantiated.
     */
    private IosPushDtos() {}

    /**
     * Carries teamId, keyId and bundleId but has no private key field, so the status view cannot
     * echo the PEM key back. Nothing here checks that the counts match the list sizes.
     */
    public record IosPushStatusResponse(
            boolean apnsConfigured,
            boolean apnsEnabled,
            boolean sandbox,
            String teamId,
            String keyId,
            String bundleId,
            int registeredDeviceCount,
            int apnsTokenDeviceCount,
            int unacknowledgedCount,
            List<DeviceSummary> devices,
            List<IosNoticeResponse> pendingNotices) {}

    public record DeviceSummary(
            String deviceId,
            boolean hasApnsToken,
            String tokenPrefix,
            String environment,
            String appVersion,
            boolean companionPushEnabled,
            boolean signalPushEnabled,
            boolean automationPushEnabled,
            Instant updatedAt) {

        public static DeviceSummary from(IosPushModels.DeviceRegistration device) {
            // DeviceRegistration's constructor has already turned this into lowercase hex that is
            // never null, so calling length() and substring() here cannot throw.
            String token = device.deviceToken();
            // Tokens of 8 or more characters show only the first 8 plus an ellipsis, so
            // "a1b2c3d4e5f6" becomes "a1b2c3d4…". Shorter tokens are shown whole, and an empty
            // token gives "".
            String prefix = token.length() >= 8 ? token.substring(0, 8) + "…" : token.isEmpty() ? "" : token;
            // environment goes out as its wire value, "sandbox" or "production", and is never null
            // because DeviceRegistration defaults it to SANDBOX.
            return new DeviceSummary(
                    device.deviceId(),
                    device.hasApnsToken(),
                    prefix,
                    device.environment().wireValue(),
                    device.appVersion(),
                    device.companionPushEnabled(),
                    device.signalPushEnabled(),
                    device.automationPushEnabled(),
                    device.updatedAt());
        }
    }

    public record IosNoticeResponse(
            String id,
            String category,
            String kind,
            String title,
            String body,
            String sessionId,
            String routeTarget,
            Instant createdAt,
            boolean acknowledged,
            String apnsStatus) {

        /**
         * category is sent as the enum constant name, such as "COMPANION", while DeviceSummary
         * sends environment in lowercase wire form.
         */
        public static IosNoticeResponse from(IosPushModels.IosNotice notice) {
            return new IosNoticeResponse(
                    notice.id(),
                    notice.category().name(),
                    notice.kind(),
                    notice.title(),
                    notice.body(),
                    notice.sessionId(),
                    notice.routeTarget(),
                    notice.createdAt(),
                    notice.acknowledged(),
                    notice.apnsStatus());
        }
    }

    /**
     * Boxed Booleans let an omitted JSON field arrive as null rather than false.
     */
    public record SaveApnsConfigRequest(
            Boolean enabled,
            String teamId,
            String keyId,
            String bundleId,
            String privateKeyPem,
            Boolean sandbox) {}

    /**
     * As in SaveApnsConfigRequest, the boxed flags arrive as null when omitted. environment stays
     * a raw string here rather than an ApnsEnvironment.
     */
    public record RegisterDeviceRequest(
            String deviceId,
            String deviceToken,
            String environment,
            String appVersion,
            Boolean companionPushEnabled,
            Boolean signalPushEnabled,
            Boolean automationPushEnabled) {}

    public record TestPushRequest(String title, String body, String category) {}

    public record TestPushResponse(
            IosNoticeResponse notice,
            int attemptedDevices,
            int apnsSentCount,
            String apnsSummary) {}
}
