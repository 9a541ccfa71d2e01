/*
 * Drives FeishuDeliveryService against a real FeishuTaskStore in a temporary directory, with a
 * lambda sender and a clock the test moves by hand. Each test accepts one finished task with a
 * single pending part. It then calls pump repeatedly until the stored part reaches the expected
 * state.
 */
package sollenor.agent.feishu.service;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.feishu.service.FeishuMessageSender.Attempt;
import sollenor.agent.feishu.service.FeishuMessageSender.Status;
import sollenor.agent.feishu.service.FeishuTaskStore.Delivery;
import sollenor.agent.feishu.service.FeishuTaskStore.Part;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeishuDeliveryServiceTest {

    @TempDir
    Path directory;

    /**
     * Epoch milliseconds that the clock reports. Nothing moves it except the test, so a retry only
     * becomes due when a loop advances it.
     */
    final AtomicLong now = new AtomicLong(1_000_000);
    final Clock clock = new Clock() {
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        public Clock withZone(ZoneId zone) {
            return this;
        }

        public Instant instant() {
            return Instant.ofEpochMilli(now.get());
        }
    };

    @Test
    void retryableSendsBackOffUntilTheFourthFailsThenRetrySendsWithANewId() throws Exception {
        AtomicReference<Attempt> answer = new AtomicReference<>(new Attempt(Status.RETRYABLE, null, "99991400", 5_000));
        List<String> texts = new CopyOnWriteArrayList<>();
        // Records every call as "id text", so the tests can count sends and read the last message
        // sent.
        FeishuMessageSender sender = (chatId, replyTo, id, text, format) -> {
            texts.add(id + " " + text);
            return answer.get();
        };
        try (FeishuTaskStore store = new FeishuTaskStore(directory);
             FeishuDeliveryService delivery = new FeishuDeliveryService(store, sender, clock)) {
            // The task is SUCCEEDED and therefore inactive, so the queue limit of 5 does not apply
            // to it.
            store.accept(FeishuTaskStore.Task.builder().id("t").conversation("c").chatId("chat").replyTo("om")
                    .state(FeishuTaskStore.Execution.SUCCEEDED).acceptedAt(1)
                    .parts(List.of(Part.builder().id("p0").text("reply").status(Delivery.PENDING).build())).build(), 5, 1);
            // The Retry-After hint wins over the first backoff of 1 s; then 3 s and 9 s.
            long[] waits = {5_000, 3_000, 9_000};
            for (int attempt = 1; attempt <= 3; attempt++) {
                int expected = attempt;
                // After the send numbered attempt fails, the part waits with that attempt count.
                // Its retryAt must equal the current clock plus the expected wait.
                Part waiting = send(store, delivery, part -> part.attempts() == expected && part.status() == Delivery.RETRY_WAIT);
                assertThat(waiting.retryAt()).isEqualTo(now.get() + waits[attempt - 1]);
                // Later answers carry no hint, so the second and third waits come from the
                // service's own backoff.
                answer.set(new Attempt(Status.RETRYABLE, null, "99991400", 0));
                delivery.pump();
                // With the clock not yet moved, a further pump must not send again, so the send
                // count still equals the attempt number.
                assertThat(texts).hasSize(attempt);
                now.addAndGet(waits[attempt - 1]);
            }
            // The fourth retryable answer ends the part as FAILED instead of scheduling another
            // wait.
            assertThat(send(store, delivery, part -> part.status() == Delivery.FAILED).attempts()).isEqualTo(4);
            answer.set(Attempt.sent("om_1"));
            // After the failure, the service sends one more message whose text contains /retry t.
            await(delivery, () -> texts.getLast().contains("/retry t"));
            delivery.retry("t", false);
            Part sent = send(store, delivery, part -> part.status() == Delivery.SENT);
            // The retried part carries a new id instead of reusing p0.
            assertThat(sent.id()).isNotEqualTo("p0");
            assertThat(sent.messageId()).isEqualTo("om_1");
        }
    }

    /**
     * While p0 is in flight, the sender swaps the task's parts for a new pending part p1. The p0
     * result (om_p0) must not be written onto p1, which is then sent on its own and gets om_p1.
     */
    @Test
    void aSendsResultIsNotAppliedToThePartThatReplacedIt() throws Exception {
        List<String> ids = new CopyOnWriteArrayList<>();
        try (FeishuTaskStore store = new FeishuTaskStore(directory)) {
            FeishuMessageSender sender = (chatId, replyTo, id, text, format) -> {
                ids.add(id);
                if (id.equals("p0")) {
                    store.update("t", task -> task.toBuilder()
                            .parts(List.of(Part.builder().id("p1").text("edited").status(Delivery.PENDING).build())).build());
                }
                return Attempt.sent("om_" + id);
            };
            try (FeishuDeliveryService delivery = new FeishuDeliveryService(store, sender, clock)) {
                store.accept(FeishuTaskStore.Task.builder().id("t").conversation("c").chatId("chat").replyTo("om")
                        .state(FeishuTaskStore.Execution.SUCCEEDED).acceptedAt(1)
                        .parts(List.of(Part.builder().id("p0").text("reply").status(Delivery.PENDING).build())).build(), 5, 1);
                assertThat(send(store, delivery, part -> part.status() == Delivery.SENT).messageId()).isEqualTo("om_p1");
                assertThat(ids).containsExactly("p0", "p1");
            }
        }
    }

    /**
     * Polls until the first part of task t satisfies until, then returns that part as stored.
     */
    private Part send(FeishuTaskStore store, FeishuDeliveryService delivery, Predicate<Part> until) throws InterruptedException {
        await(delivery, () -> until.test(store.task("t").parts().getFirst()));
        return store.task("t").parts().getFirst();
    }

    /**
     * Runs at most 100 rounds of pump plus a 20 ms sleep, roughly two seconds, and stops early
     * once the condition holds. The final assertion turns a timeout into a test failure.
     */
    private static void await(FeishuDeliveryService delivery, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            delivery.pump();
            Thread.sleep(20);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
