/*
 * Drives the automation API over HTTP against a running server while a subscriber reads its
 * server-sent event stream, with a movable clock, a GreenMail SMTP server and a temporary storage
 * root wired in through dynamic properties. The static instant now is read by the primary Clock
 * bean, so setting it moves the time the backend sees. The first test follows a daily report task
 * from its creation to its sent mail through successive snapshots. The second checks the planned
 * run instants of weekly and monthly tasks, and that deleting a task also removes its preference
 * rows.
 */
package sollenor.agent.network.automation;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.network.automation.event.TasksChanged;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.support.TransactionTemplate;

/** A report task from its creation to its mail, as a subscriber of /agent/automation/stream sees it, with the clock moved. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AutomationStreamTest {

    /**
     * Static so the static property source can hand its path to the backend as the storage root.
     */
    @TempDir
    static Path root;
    /**
     * Listens on a dynamic port, so the port is only known once the server has started; settings
     * starts it before registering spring.mail.port.
     */
    static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    /**
     * Starts at 11:00 UTC, one minute before the daily task's 11:01, so creating the task plans a
     * run on the same day.
     */
    static AtomicReference<Instant> now = new AtomicReference<>(Instant.parse("2030-03-12T11:00:00Z"));

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        smtp.start();
        registry.add("sollenor.storage.root", root::toString);
        registry.add("spring.mail.host", () -> "127.0.0.1");
        registry.add("spring.mail.port", () -> smtp.getSmtp().getPort());
        // The automation mails go to this address; the test reads them back from GreenMail, not by
        // recipient.
        registry.add("sollenor.automation.mail-to", () -> "me@localhost");
    }

    @AfterAll
    static void stop() {
        smtp.stop();
    }

    /**
     * Replaces the application Clock so everything that reads the clock sees the instant in now;
     * withZone returns the same clock, so the zone stays UTC.
     */
    @TestConfiguration
    static class MovedClock {
        @Bean
        @Primary
        Clock movedClock() {
            return new Clock() {
                public ZoneId getZone() { return ZoneOffset.UTC; }
                public Clock withZone(ZoneId zone) { return this; }
                public Instant instant() { return now.get(); }
            };
        }
    }

    @LocalServerPort int port;
    @Autowired TestRestTemplate rest;
    @Autowired JdbcTemplate jdbc;
    @Autowired TransactionTemplate transactions;
    @Autowired ApplicationEventPublisher events;

    @Test
    void dailyReportTaskRunsAtItsInstantAndMailsTheBaseReportWhenTheReviewIsOff() throws Exception {
        // Reads the stream line by line with the JDK client; the iterator blocks until the server
        // sends more, which is why nextSnapshot reads it off the calling thread.
        Iterator<String> lines = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/agent/automation/stream")).build(),
                HttpResponse.BodyHandlers.ofLines()).body().iterator();
        // A new subscriber gets a snapshot at once, here with no tasks and no runs yet.
        assertThat(nextSnapshot(lines)).isEqualTo("{\"tasks\":[],\"runs\":[],\"activityOnly\":false}");
        // Rows for owner local give the report something to show; the mail assertions below look
        // for this account name, this amount and this study content.
        jdbc.update("INSERT INTO finance_account(id, owner_id, name, currency, created_at) VALUES ('cmb', 'local', '招商银行', 'CNY', '2030-01-01T00:00:00Z')");
        jdbc.update("INSERT INTO finance_transaction(id, owner_id, account_id, transaction_type, amount, currency, category, note, transaction_date, transaction_time) VALUES ('t1', 'local', 'cmb', 'expense', '36.50', 'CNY', '餐饮', '午饭', '2030-03-12', '12:00')");
        jdbc.update("INSERT INTO study_session(id, owner_id, category, location, content, started_at, ended_at) VALUES ('s1', 'local', '英语', '图书馆', '阅读', '2030-03-12T02:00:00Z', '2030-03-12T03:30:00Z')");

        Map<String, Object> task = Map.of("title", "每日报告", "kind", "DAILY_REPORT", "timezone", "UTC", "time", "11:01",
                "expense", true, "todo", true, "study", true, "aiReview", true);
        // An unknown time zone, and below it a missing kind, are both refused with 400 before any
        // task exists.
        assertThat(rest.postForEntity("/agent/automation/tasks", Map.of("title", "坏", "kind", "DAILY_REPORT", "timezone", "Mars/Base", "time", "11:01"), String.class)
                .getStatusCode().value()).isEqualTo(400);
        assertThat(rest.postForEntity("/agent/automation/tasks", Map.of("title", "无类型", "timezone", "UTC", "time", "11:01"), String.class)
                .getStatusCode().value()).isEqualTo(400);
        // An event outside a transaction and one of another owner send nothing, so the next snapshot holds the new task.
        events.publishEvent(new TasksChanged("local"));
        // The next assertion reads the very next snapshot, so any snapshot pushed by these two
        // events would be read in place of the one that carries the task.
        transactions.executeWithoutResult(status -> events.publishEvent(new TasksChanged("someone-else")));
        assertThat(rest.postForEntity("/agent/automation/tasks", task, String.class).getStatusCode().value()).isEqualTo(200);
        // With the clock at 11:00 UTC, 11:01 has not yet passed, so the first run is planned for
        // the same day.
        assertThat(nextSnapshot(lines)).contains("\"title\":\"每日报告\"", "\"nextRunAt\":\"2030-03-12T11:01:00Z\"", "\"runs\":[]");

        // Moving the clock past 11:01 makes the task due; the mail then arrives with no further
        // call from the test, awaited for up to 20 seconds.
        now.set(Instant.parse("2030-03-12T11:02:00Z"));
        assertThat(smtp.waitForIncomingEmail(20_000, 1)).isTrue();
        var mail = smtp.getReceivedMessages()[0];
        assertThat(mail.getSubject()).isEqualTo("每日报告");
        assertThat((String) mail.getContent()).contains("2030-03-12", "招商银行", "36.50", "阅读");
        String snapshot;
        // Snapshots can also arrive for intermediate states of the run, so the loop skips them
        // until one shows SENT.
        do {
            snapshot = nextSnapshot(lines);
        } while (!snapshot.contains("\"emailStatus\":\"SENT\""));
        // The review was asked for but is off, so the base report went out at once and the task plans the next day.
        assertThat(snapshot).contains("\"nextRunAt\":\"2030-03-13T11:01:00Z\"", "\"error\":\"\"");
        // No review delivery row remains, since the report went out without waiting for a review.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM automation_review_delivery", Integer.class)).isZero();
    }

    @Test
    @SuppressWarnings("unchecked")
    void weeklyTasksPlanMondaysMonthlyTheFirstAndDeletedTasksAreGone() {
        // Resets the shared clock, because the other test moves it and the order of the tests is
        // not fixed.
        now.set(Instant.parse("2030-03-12T11:00:00Z"));
        Map<String, Object> weekly = (Map<String, Object>) rest.postForObject("/agent/automation/tasks", Map.of("title", "周报", "kind", "WEEKLY_REPORT",
                "timezone", "Asia/Shanghai", "time", "08:00"), Map.class).get("data");
        Map<String, Object> monthly = (Map<String, Object>) rest.postForObject("/agent/automation/tasks", Map.of("title", "月报", "kind", "MONTHLY_REPORT",
                "timezone", "Asia/Shanghai", "time", "08:00"), Map.class).get("data");
        // 2030-03-12 is a Tuesday, and 11:00 UTC is 19:00 in Shanghai; so the next Monday at 08:00
        // there is 2030-03-18T00:00Z, and the next first of a month at 08:00 is 2030-04-01T00:00Z.
        assertThat(weekly).containsEntry("nextRunAt", "2030-03-18T00:00:00Z");
        assertThat(monthly).containsEntry("nextRunAt", "2030-04-01T00:00:00Z");
        rest.delete("/agent/automation/tasks/" + weekly.get("id"));
        rest.delete("/agent/automation/tasks/" + monthly.get("id"));
        // Deleting an id that no longer exists answers 400.
        assertThat(rest.exchange("/agent/automation/tasks/" + weekly.get("id"), HttpMethod.DELETE, null, String.class).getStatusCode().value()).isEqualTo(400);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM review_task_preference WHERE task_id = ?", Integer.class, weekly.get("id"))).isZero();
    }

    /**
     * Skips lines until an event:snapshot line, then returns the data line after it without its
     * data: prefix. The read runs on another thread, so a stream that sends nothing fails the test
     * after 20 seconds instead of blocking it.
     */
    private static String nextSnapshot(Iterator<String> lines) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            while (!lines.next().equals("event:snapshot")) { }
            return lines.next().substring("data:".length());
        }).get(20, TimeUnit.SECONDS);
    }
}
