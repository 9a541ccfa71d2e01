package sollenor.agent.network.mobiletask;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MobileTaskControllerTest {

    @TempDir
    static Path root;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        registry.add("sollenor.storage.root", root::toString);
    }

    @Autowired
    TestRestTemplate rest;

    @Test
    void createListUpdateReceiptsAndDelete() {
        Map<String, Object> task = data(rest.postForEntity("/agent/mobile-tasks", Map.of("title", "Tea", "body", "Green tea",
                "recurrence", "WEEKLY", "hour", 8, "minute", 30, "weekday", 2, "timeZone", "Asia/Shanghai", "enabled", true), Map.class));
        assertThat(task).containsEntry("recurrence", "weekly").containsEntry("version", 1);
        String id = (String) task.get("id");
        data(rest.postForEntity("/agent/mobile-tasks", Map.of("title", "Walk", "recurrence", "daily", "hour", 9), Map.class));

        Map<String, Object> page = data(rest.getForEntity("/agent/mobile-tasks?query=GREEN&limit=1", Map.class));
        assertThat((List<Object>) page.get("items")).singleElement().satisfies(t -> assertThat(((Map<String, Object>) t).get("id")).isEqualTo(id));
        page = data(rest.getForEntity("/agent/mobile-tasks?limit=1", Map.class));
        assertThat(page).containsEntry("hasMore", true).containsEntry("nextOffset", 1);
        assertThat((List<Object>) data(rest.getForEntity("/agent/mobile-tasks/enabled", Map.class))).hasSize(1);
        assertThat(MobileTaskControllerTest.<Map<String, Object>>data(rest.getForEntity("/agent/mobile-tasks/" + id, Map.class))).isEqualTo(task);

        Map<String, Object> updated = data(rest.exchange("/agent/mobile-tasks/" + id, HttpMethod.PUT, new HttpEntity<>(Map.of("title", "Tea",
                "recurrence", "once", "onceDate", "2030-01-02", "hour", 7, "minute", 0, "enabled", true, "version", 1)), Map.class));
        assertThat(updated).containsEntry("version", 2).containsEntry("onceDate", "2030-01-02").containsEntry("weekday", null);

        for (int i = 0; i < 2; i++) {
            data(rest.postForEntity("/agent/mobile-tasks/" + id + "/deliveries", Map.of("eventId", "e1"), Map.class));
        }
        page = data(rest.getForEntity("/agent/mobile-tasks/" + id + "/deliveries", Map.class));
        assertThat((List<Object>) page.get("items")).hasSize(1);

        assertThat(MobileTaskControllerTest.<String>data(rest.exchange("/agent/mobile-tasks/" + id + "?version=2", HttpMethod.DELETE, null, Map.class))).isNotBlank();
        assertThat(rest.getForEntity("/agent/mobile-tasks/" + id, Map.class).getStatusCode().value()).isEqualTo(400);
    }

    @Test
    void staleVersionIsRefusedAndMissingTaskIsNotFound() {
        Map<String, Object> task = data(rest.postForEntity("/agent/mobile-tasks", Map.of("title", "Pay", "recurrence", "monthly",
                "dayOfMonth", 5, "hour", 10, "enabled", true), Map.class));
        String path = "/agent/mobile-tasks/" + task.get("id");
        Map<String, Object> change = Map.of("title", "Pay rent", "recurrence", "monthly", "dayOfMonth", 5, "hour", 10, "version", 1);
        data(rest.exchange(path, HttpMethod.PUT, new HttpEntity<>(change), Map.class));

        assertThat(rest.exchange(path, HttpMethod.PUT, new HttpEntity<>(change), Map.class).getStatusCode().value()).isEqualTo(409);
        assertThat(rest.exchange(path + "?version=1", HttpMethod.DELETE, null, Map.class).getStatusCode().value()).isEqualTo(409);
        assertThat(rest.exchange("/agent/mobile-tasks/none?version=1", HttpMethod.DELETE, null, Map.class).getStatusCode().value())
                .isEqualTo(400);
        assertThat(MobileTaskControllerTest.<Map<String, Object>>data(rest.getForEntity(path, Map.class))).containsEntry("title", "Pay rent").containsEntry("version", 2);
    }

    @SuppressWarnings("unchecked")
    private static <T> T data(ResponseEntity<Map> response) {
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        return (T) response.getBody().get("data");
    }
}
