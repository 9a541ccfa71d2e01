package sollenor.agent.network.automation;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.network.automation.event.TasksChanged;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.support.TransactionTemplate;

/** The task stream as a subscriber of /agent/automation/stream sees it. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AutomationStreamTest {

    @TempDir
    static Path root;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        registry.add("sollenor.storage.root", root::toString);
    }

    @LocalServerPort int port;
    @Autowired JdbcTemplate jdbc;
    @Autowired TransactionTemplate transactions;
    @Autowired ApplicationEventPublisher events;

    @Test
    void committedChangesReachTheOwnersSubscribers() throws Exception {
        Iterator<String> lines = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/agent/automation/stream")).build(),
                HttpResponse.BodyHandlers.ofLines()).body().iterator();
        assertThat(nextSnapshot(lines)).isEqualTo("{\"runs\":[],\"activityOnly\":false}");

        events.publishEvent(new TasksChanged("local"));
        transactions.executeWithoutResult(status -> events.publishEvent(new TasksChanged("someone-else")));
        transactions.executeWithoutResult(status -> {
            jdbc.update("INSERT INTO automation_run(id, owner_id, email_status, email_queued_at) VALUES ('run-1', 'local', 'PENDING', 0)");
            events.publishEvent(new TasksChanged("local", true));
        });
        // Only the committed change of this owner is sent; the one outside a transaction is dropped.
        assertThat(nextSnapshot(lines)).isEqualTo("{\"runs\":[{\"id\":\"run-1\",\"emailStatus\":\"PENDING\",\"emailQueuedAt\":\"1970-01-01T00:00:00Z\",\"error\":\"\"}],\"activityOnly\":true}");
    }

    private static String nextSnapshot(Iterator<String> lines) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            while (!lines.next().equals("event:snapshot")) { }
            return lines.next().substring("data:".length());
        }).get(10, TimeUnit.SECONDS);
    }
}
