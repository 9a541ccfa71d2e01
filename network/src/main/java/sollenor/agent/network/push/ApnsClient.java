/*
 * Sends alert notices to devices over APNs using one HTTP/2 client shared by all sends.
 * providerToken caches one signed ES256 token keyed by team id, key id and private key, and signs
 * a new one when that config changes or the cached token has outlived TOKEN_LIFETIME. It is
 * synchronized, so concurrent sends read and replace the cache one at a time. send builds the JSON
 * payload, posts it to the gateway for the device's environment, and turns the reply or any
 * exception into a DeliveryOutcome.
 */
package sollenor.agent.network.push;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends one notice to one device over APNs (HTTP/2, token-based provider authentication).
 */
@Slf4j
@Component
public class ApnsClient {

    /**
     * invalidToken is true only when APNs gives BadDeviceToken or Unregistered as the reason.
     */
    public record DeliveryOutcome(boolean success, String summary, boolean invalidToken) {
    }

    /** Apple asks for a provider token to be reused, and renewed within an hour. */
    private static final Duration TOKEN_LIFETIME = Duration.ofMinutes(50);

    private record ProviderToken(String key, Instant issuedAt, String jwt) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One client is reused for every send, with a 10-second connect timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final Clock clock;
    private final String productionUrl;
    private final String sandboxUrl;
    /**
     * Read and replaced only inside the synchronized providerToken.
     */
    private ProviderToken providerToken;

    public ApnsClient(Clock automationClock,
                      @Value("${sollenor.push.apns.production-url:https://api.push.apple.com}") String productionUrl,
                      @Value("${sollenor.push.apns.sandbox-url:https://api.sandbox.push.apple.com}") String sandboxUrl) {
        this.clock = automationClock;
        this.productionUrl = productionUrl;
        this.sandboxUrl = sandboxUrl;
    }

    /**
     * The device's environment picks the gateway, since a token is valid only in the environment
     * that issued it. Never throws: any failure comes back as an unsuccessful outcome.
     */
    public DeliveryOutcome send(IosPushModels.ApnsConfig config,
                                IosPushModels.DeviceRegistration device,
                                IosPushModels.IosNotice notice) {
        try {
            String base = device.environment() == IosPushModels.ApnsEnvironment.PRODUCTION ? productionUrl : sandboxUrl;
            // Map.of refuses null values, so a notice with any null field throws here and comes
            // back as an unsuccessful outcome.
            Map<String, Object> payload = Map.of(
                    "aps", Map.of("alert", Map.of("title", notice.title(), "body", notice.body()), "sound", "default"),
                    "noticeId", notice.id(),
                    "category", notice.category().name(),
                    "kind", notice.kind(),
                    "sessionId", notice.sessionId(),
                    "routeTarget", notice.routeTarget());
            // The device token goes in the request path, the topic is the config's bundle id, and
            // each request has its own 15-second timeout.
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/3/device/" + device.deviceToken()))
                    .timeout(Duration.ofSeconds(15))
                    .header("authorization", "bearer " + providerToken(config))
                    .header("apns-topic", config.bundleId())
                    .header("apns-push-type", "alert")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(payload)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                return new DeliveryOutcome(true, "200", false);
            }
            // The reason is read from the JSON error body, and a blank body gives an empty reason;
            // a summary looks like "410 Unregistered".
            String reason = response.body().isBlank() ? "" : JSON.readTree(response.body()).path("reason").asText("");
            return new DeliveryOutcome(false, response.statusCode() + " " + reason,
                    "BadDeviceToken".equals(reason) || "Unregistered".equals(reason));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
            return new DeliveryOutcome(false, "interrupted", false);
        } catch (Exception e) {
            // Covers signing, key decoding, JSON and I/O failures alike, so send never throws.
            log.warn("APNs 发送失败：{}", e.toString());
            return new DeliveryOutcome(false, e.getClass().getSimpleName(), false);
        }
    }

    private synchronized String providerToken(IosPushModels.ApnsConfig config) throws Exception {
        // Any change to the team id, key id or key text forces a new signature.
        String key = config.teamId() + '|' + config.keyId() + '|' + config.privateKeyPem();
        Instant now = clock.instant();
        // Example: a token issued at 12:00 is reused until 12:50 and is signed again on the first
        // send after that.
        if (providerToken == null || !providerToken.key().equals(key)
                || providerToken.issuedAt().plus(TOKEN_LIFETIME).isBefore(now)) {
            Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
            // Header and claims are each base64url-encoded without padding and joined by a dot,
            // which is the JWT signing input.
            String signed = base64Url.encodeToString(JSON.writeValueAsBytes(Map.of("alg", "ES256", "kid", config.keyId())))
                    + "." + base64Url.encodeToString(JSON.writeValueAsBytes(Map.of("iss", config.teamId(), "iat", now.getEpochSecond())));
            // Removes the PEM armor lines and all whitespace, leaving base64 of a PKCS#8 DER key.
            String der = config.privateKeyPem().replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            // The P1363 format yields the raw r||s signature that JWS ES256 expects, not the DER
            // encoding that plain SHA256withECDSA produces.
            Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
            signer.initSign(KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(der))));
            signer.update(signed.getBytes(StandardCharsets.US_ASCII));
            providerToken = new ProviderToken(key, now, signed + "." + base64Url.encodeToString(signer.sign()));
        }
        return providerToken.jwt();
    }
}
