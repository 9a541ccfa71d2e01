/*
 * Checks the health endpoint on a real server. The storage root is a "store" directory the test
 * never creates, so the agent.db file found there after the call shows that the app made both the
 * directory and the database.
 */
package sollenor.agent.network.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HealthControllerTest {

    @TempDir
    static Path root;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        registry.add("sollenor.storage.root", () -> root.resolve("store").toString());
    }

    @Autowired
    TestRestTemplate rest;

    @Test
    void healthAnswersOkAfterTheDatabaseRoundTrip() {
        // The reply wraps its result in a code field and a data field.
        Map<?, ?> body = rest.getForObject("/api/health", Map.class);
        assertThat(body.get("code")).isEqualTo(200);
        assertThat(body.get("data")).isEqualTo("ok");
        assertThat(root.resolve("store/agent.db")).exists();
    }
}
