package sollenor.agent.network.reset;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.network.push.IosPushModels;
import sollenor.agent.network.push.IosPushService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentResetControllerTest {

    @TempDir
    static Path root;

    /** The backend starts with a reset that was blocked when it last stopped. */
    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        try {
            Files.createDirectories(root.resolve("reset"));
            Files.writeString(root.resolve("reset/barrier.json"), """
                    {"generation":0,"requestId":"old","owner":"local","resetId":"r0","revision":3,
                     "status":"WAITING_RESTART","completedSteps":[],"message":"restart"}""");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        registry.add("sollenor.storage.root", root::toString);
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    IosPushService push;

    @Test
    void resetResumesOnStartThenRunsFromPreviewToComplete() throws Exception {
        Map<?, ?> recovered = awaitCompleted(1);
        assertThat(recovered.get("resetId")).isEqualTo("r0");
        assertThat(recovered.get("generation")).isEqualTo(1);

        Files.createDirectories(root.resolve("sessions/local/s1"));
        Files.writeString(root.resolve("sessions/local/s1/transcript.jsonl"), "{}");
        jdbc.update("INSERT INTO token_usage(owner_id, category, created_at) VALUES ('local','CHAT',1),"
                + " ('local','SYSTEM',1), ('other','CHAT',1)");
        assertThat(push.publishNotice("local", IosPushModels.PushCategory.COMPANION, "k", "t", "b", "", "")).isNotNull();

        Map<?, ?> preview = data(rest.postForEntity("/agent/reset/preview", null, Map.class));
        assertThat(preview.get("generation")).isEqualTo(1);
        Object token = preview.get("confirmationToken");
        Object scope = preview.get("scopeVersion");

        ResponseEntity<Map> wrongPhrase = rest.postForEntity("/agent/reset",
                Map.of("confirmationToken", token, "confirmationText", "清除", "requestId", "r1", "scopeVersion", scope), Map.class);
        assertThat(wrongPhrase.getStatusCode().value()).isEqualTo(400);
        ResponseEntity<Map> unknownToken = rest.postForEntity("/agent/reset",
                Map.of("confirmationToken", "gone", "confirmationText", "清除聊天与记忆", "requestId", "r1", "scopeVersion", scope), Map.class);
        assertThat(unknownToken.getStatusCode().value()).isEqualTo(410);

        Map<?, ?> started = data(rest.postForEntity("/agent/reset",
                Map.of("confirmationToken", token, "confirmationText", "清除聊天与记忆", "requestId", "r1", "scopeVersion", scope), Map.class));
        Map<?, ?> done = awaitCompleted(2);
        assertThat(done.get("resetId")).isEqualTo(started.get("resetId"));
        assertThat(done.get("completedSteps")).isEqualTo(List.of("chat-usage", "experience-memory", "feishu", "ios-push", "life-review", "review", "personal-files", "memory-caches"));
        assertThat(push.notices("local", true)).isEmpty();
        assertThat(root.resolve("sessions/local")).doesNotExist();
        assertThat(jdbc.queryForList("SELECT owner_id || ':' || category FROM token_usage ORDER BY 1", String.class))
                .containsExactly("local:SYSTEM", "other:CHAT");
        assertThat(rest.getForEntity("/agent/reset/unknown", Map.class).getStatusCode().value()).isEqualTo(404);

        // A guarded write needs the current generation: none gets 428, the one before the reset 409.
        assertThat(rest.postForEntity("/agent/chat/stream", Map.of("message", "hi"), Map.class).getStatusCode().value())
                .isEqualTo(428);
        HttpHeaders stale = new HttpHeaders();
        stale.set("X-Agent-Generation", "1");
        assertThat(rest.postForEntity("/agent/chat/stream", new HttpEntity<>(Map.of("message", "hi"), stale), Map.class)
                .getStatusCode().value()).isEqualTo(409);
    }

    private Map<?, ?> awaitCompleted(int generation) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Map<?, ?> current = data(rest.getForEntity("/agent/reset/current", Map.class));
            if ("COMPLETED".equals(current.get("status")) && current.get("generation").equals(generation)) {
                return current;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("reset did not complete");
    }

    private static Map<?, ?> data(ResponseEntity<Map> response) {
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        return (Map<?, ?>) response.getBody().get("data");
    }
}
