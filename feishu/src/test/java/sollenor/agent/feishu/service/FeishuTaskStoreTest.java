/*
 * Checks FeishuTaskStore against files in a temporary directory: queue accounting in accept, the
 * exclusive lock, reloading after close, week-long retention with its cutoff for message times,
 * and reset. Tasks are built without parts, so every settled one counts as fully delivered.
 */
package sollenor.agent.feishu.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import sollenor.agent.feishu.service.FeishuTaskStore.Execution;
import sollenor.agent.feishu.service.FeishuTaskStore.Task;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeishuTaskStoreTest {

    static final long DAY = 24 * 3_600_000L;

    @TempDir
    Path directory;

    /**
     * No parts are set, so the Task constructor stores an empty list.
     */
    static Task task(String id, String conversation, Execution state, long acceptedAt) {
        return Task.builder().id(id).conversation(conversation).state(state).acceptedAt(acceptedAt).build();
    }

    @Test
    void acceptCountsTheActiveTasksAheadAndRefusesAFullQueueButNotACommand() throws IOException {
        try (FeishuTaskStore store = new FeishuTaskStore(directory)) {
            assertThat(store.accept(task("a", "c", Execution.QUEUED, 1), 2, 1)).isZero();
            // Task a is still queued in conversation c, so one active task is ahead of b.
            assertThat(store.accept(task("b", "c", Execution.QUEUED, 2), 2, 2)).isEqualTo(1);
            assertThat(store.accept(task("x", "other", Execution.QUEUED, 3), 2, 3)).isZero();
            assertThat(store.accept(task("a", "c", Execution.QUEUED, 4), 2, 4)).isEqualTo(-1);
            // Conversation c already holds two QUEUED tasks, which reaches the limit of 2, so d is
            // refused and never stored.
            assertThatThrownBy(() -> store.accept(task("d", "c", Execution.QUEUED, 5), 2, 5))
                    .isInstanceOf(IllegalStateException.class);
            // An inactive task skips the queue limit, and both a and b are ahead of it, giving 2.
            assertThat(store.accept(task("stop", "c", Execution.SUCCEEDED, 6), 2, 6)).isEqualTo(2);
            assertThat(store.snapshot().tasks()).extracting(Task::id).containsExactly("a", "b", "x", "stop");
            assertThat(store.task("a").parts()).isEmpty();
            // A second run cannot open the ledger while this one holds it.
            assertThatThrownBy(() -> new FeishuTaskStore(directory)).isInstanceOf(IOException.class);
        }
        // The first store is closed here, which frees the lock, so a new store can open and read
        // state.json back in the same order.
        try (FeishuTaskStore reopened = new FeishuTaskStore(directory)) {
            assertThat(reopened.snapshot().tasks()).extracting(Task::id).containsExactly("a", "b", "x", "stop");
        }
    }

    @Test
    void forgottenTasksKeepTheirMessagesRefused() throws IOException {
        try (FeishuTaskStore store = new FeishuTaskStore(directory)) {
            store.accept(task("old", "c", Execution.SUCCEEDED, 100).toBuilder().finishedAt(200).build(), 5, 200);
            store.accept(task("new", "c", Execution.SUCCEEDED, 300).toBuilder().finishedAt(400).build(), 5, 400);
            assertThat(store.acceptsMessageTime(50)).isTrue();
            // A week after it finished, a delivered task is dropped, and so are older messages.
            store.accept(task("later", "c", Execution.QUEUED, 7 * DAY + 200), 5, 7 * DAY + 200);
            assertThat(store.snapshot().tasks()).extracting(Task::id).containsExactly("new", "later");
            // The check is strictly greater than the cutoff, so 100 is refused and 101 accepted.
            assertThat(store.acceptsMessageTime(100)).isFalse();
            assertThat(store.acceptsMessageTime(101)).isTrue();
            store.bind("c", "s1");
            store.resetPersonalState();
            assertThat(store.snapshot().tasks()).isEmpty();
            assertThat(store.snapshot().bindings()).isEmpty();
            // Reset raises the cutoff to the largest acceptedAt among the dropped tasks, here the
            // acceptedAt of later.
            assertThat(store.acceptsMessageTime(7 * DAY + 200)).isFalse();
        }
        // Calling stableId twice on the same text gives one and the same 36-character id of hex
        // digits and hyphens.
        assertThat(List.of(FeishuTaskStore.stableId("a:b"), FeishuTaskStore.stableId("a:b")))
                .allMatch(id -> id.matches("[a-f0-9-]{36}")).containsOnly(FeishuTaskStore.stableId("a:b"));
    }
}
