package sollenor.agent.network.push;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.stubs.apns.ApnsStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IosPushControllerTest {

    @TempDir
    static Path root;

    static KeyPair keys;
    static ApnsStandIn apns;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        apns = ApnsStandIn.start(0, keys.getPublic(), "TEAM123456", "KEY1234567");
        registry.add("sollenor.storage.root", root::toString);
        registry.add("sollenor.push.apns.sandbox-url", apns::baseUrl);
        registry.add("sollenor.push.apns.production-url", apns::baseUrl);
    }

    @AfterAll
    static void stop() {
        apns.close();
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    IosPushService pushService;

    @LocalServerPort
    int port;

    @Test
    void configRegisterTestPushAckPublishAndRemove() throws Exception {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
        Map<String, Object> status = data(rest.exchange("/agent/ios-push/apns-config", HttpMethod.PUT, new HttpEntity<>(Map.of(
                "enabled", true, "teamId", "TEAM123456", "keyId", "KEY1234567", "bundleId", "app.test", "privateKeyPem", pem)), Map.class));
        assertThat(status.get("apnsConfigured")).isEqualTo(true);
        String good = "a1".repeat(32);
        String gone = "b2".repeat(32);
        data(rest.postForEntity("/agent/ios-push/devices", Map.of("deviceId", "phone", "deviceToken", good), Map.class));
        data(rest.postForEntity("/agent/ios-push/devices", Map.of("deviceId", "old", "deviceToken", gone), Map.class));
        apns.markUnregistered(gone);

        // The unregistered device is dropped after the push; the other one gets it.
        Map<String, Object> test = data(rest.postForEntity("/agent/ios-push/test", Map.of("title", "Hi", "body", "Ping"), Map.class));
        assertThat(test).containsEntry("attemptedDevices", 2).containsEntry("apnsSentCount", 1);
        assertThat(apns.pushes()).singleElement().satisfies(push -> {
            assertThat(push.deviceToken()).isEqualTo(good);
            assertThat(push.topic()).isEqualTo("app.test");
            assertThat(push.body()).contains("\"title\":\"Hi\"", "\"body\":\"Ping\"");
        });
        status = data(rest.getForEntity("/agent/ios-push/status", Map.class));
        assertThat((List<Object>) status.get("devices")).extracting(d -> ((Map<String, Object>) d).get("deviceId")).containsExactly("phone");

        Object noticeId = ((Map<String, Object>) test.get("notice")).get("id");
        assertThat(noticeIds("/agent/ios-push/notices")).containsExactly(noticeId);
        data(rest.postForEntity("/agent/ios-push/notices/" + noticeId + "/ack", null, Map.class));
        assertThat(noticeIds("/agent/ios-push/notices")).isEmpty();
        assertThat(noticeIds("/agent/ios-push/notices?includeAcknowledged=true")).containsExactly(noticeId);

        // The life part's notices go out through the APNs worker.
        IosPushModels.IosNotice notice = pushService.publishNotice(
                "local", IosPushModels.PushCategory.COMPANION, "CARE", "Later", "Drink water", "", "");
        for (int i = 0; i < 50 && apns.pushes().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertThat(apns.pushes().get(1).body()).contains("Drink water", notice.id());

        status = data(rest.exchange("/agent/ios-push/devices/phone", HttpMethod.DELETE, null, Map.class));
        assertThat(status.get("registeredDeviceCount")).isEqualTo(0);
    }

    @Test
    void streamStartsWithTheStatus() throws Exception {
        HttpResponse<Stream<String>> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/agent/ios-push/stream")).build(),
                HttpResponse.BodyHandlers.ofLines());
        try (Stream<String> lines = response.body()) {
            List<String> event = lines.limit(2).toList();
            assertThat(event.get(0)).isEqualTo("event:status");
            assertThat(event.get(1)).startsWith("data:").contains("\"apnsConfigured\":");
        }
    }

    private List<Object> noticeIds(String path) {
        return IosPushControllerTest.<List<Map<String, Object>>>data(rest.getForEntity(path, Map.class)).stream().map(n -> n.get("id")).toList();
    }

    @SuppressWarnings("unchecked")
    private static <T> T data(ResponseEntity<Map> response) {
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        return (T) response.getBody().get("data");
    }
}
