package sollenor.agent.feishu.service;

import sollenor.agent.agents.storage.JsonFiles;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Builder;

/**
 * The channel ledger of one app and owner: a task per received message (with the reply parts to
 * deliver) and the session bound to each conversation. It lives in {@code state.json}, written
 * whole through {@code state.json.tmp}, and an exclusive {@code channel.lock} keeps a second run
 * out. A failed write leaves the ledger as it was and the store unhealthy.
 */
public final class FeishuTaskStore implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /** Settled tasks are forgotten this long after they finished. */
    private static final long RETENTION_MILLIS = 7 * 24 * 3_600_000L;

    private final Path file;
    private final FileChannel lockFile;
    private final FileLock lock;
    private Ledger ledger;
    private boolean healthy = true;

    public FeishuTaskStore(Path directory) throws IOException {
        Files.createDirectories(directory);
        file = directory.resolve("state.json");
        lockFile = FileChannel.open(directory.resolve("channel.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock taken;
        try {
            taken = lockFile.tryLock();
        } catch (OverlappingFileLockException exception) {
            taken = null;
        }
        lock = taken;
        if (lock == null) {
            lockFile.close();
            throw new IOException("channel ledger is in use");
        }
        try {
            ledger = Files.exists(file) ? JSON.readValue(file.toFile(), Ledger.class) : new Ledger(1, 0, Map.of(), List.of());
            if (ledger.version() != 1 || ledger.bindings() == null || ledger.tasks() == null) {
                throw new IOException("invalid channel ledger");
            }
        } catch (IOException exception) {
            close();
            throw exception;
        }
    }

    /** A name-based UUID: the same text always gives the same 36 characters. */
    public static String stableId(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(ledger.tasks(), ledger.bindings());
    }

    public synchronized Task task(String id) {
        return ledger.tasks().stream().filter(task -> task.id().equals(id)).findFirst().orElse(null);
    }

    public synchronized boolean healthy() {
        return healthy;
    }

    /**
     * Takes a new task at the end and answers how many active tasks of its conversation are ahead
     * of it, or -1 when the id is already known. An active task finding maxQueued tasks of its
     * conversation still queued is refused with IllegalStateException.
     */
    public synchronized int accept(Task task, int maxQueued, long now) {
        if (task(task.id()) != null) {
            return -1;
        }
        long acceptAfter = ledger.acceptAfter();
        List<Task> kept = new ArrayList<>();
        for (Task existing : ledger.tasks()) {
            if (!existing.state().active() && existing.finishedAt() > 0 && now - existing.finishedAt() >= RETENTION_MILLIS
                    && existing.parts().stream().allMatch(part -> part.status() == Delivery.SENT)) {
                acceptAfter = Math.max(acceptAfter, existing.acceptedAt());
            } else {
                kept.add(existing);
            }
        }
        List<Task> conversation = kept.stream().filter(existing -> existing.conversation().equals(task.conversation())).toList();
        if (task.state().active() && conversation.stream().filter(existing -> existing.state() == Execution.QUEUED).count() >= maxQueued) {
            throw new IllegalStateException("too many queued messages");
        }
        kept.add(task);
        commit(new Ledger(1, acceptAfter, ledger.bindings(), kept));
        return (int) conversation.stream().filter(existing -> existing.state().active()).count();
    }

    /** False for a message created before the newest task this ledger has forgotten. */
    public synchronized boolean acceptsMessageTime(long createTime) {
        return createTime > ledger.acceptAfter();
    }

    public synchronized void update(String id, UnaryOperator<Task> change) {
        Task current = task(id);
        if (current == null) {
            throw new IllegalArgumentException("unknown task");
        }
        Task next = change.apply(current);
        commit(new Ledger(1, ledger.acceptAfter(), ledger.bindings(),
                ledger.tasks().stream().map(task -> task.id().equals(id) ? next : task).toList()));
    }

    public synchronized void bind(String conversation, String sessionId) {
        Map<String, String> bindings = new HashMap<>(ledger.bindings());
        bindings.put(conversation, sessionId);
        commit(new Ledger(1, ledger.acceptAfter(), bindings, ledger.tasks()));
    }

    /** Forgets every task and binding; messages from before the newest task stay refused. */
    public synchronized void resetPersonalState() throws IOException {
        long acceptAfter = ledger.tasks().stream().mapToLong(Task::acceptedAt).reduce(ledger.acceptAfter(), Math::max);
        Ledger next = new Ledger(1, acceptAfter, Map.of(), List.of());
        JsonFiles.write(JSON, file, next);
        ledger = next;
    }

    private void commit(Ledger next) {
        try {
            JsonFiles.write(JSON, file, next);
            ledger = next;
        } catch (IOException exception) {
            healthy = false;
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            if (lock != null) {
                lock.release();
            }
        } finally {
            lockFile.close();
        }
    }

    public record Snapshot(List<Task> tasks, Map<String, String> bindings) {
    }

    private record Ledger(int version, long acceptAfter, Map<String, String> bindings, List<Task> tasks) {
        Ledger {
            bindings = bindings == null ? null : Map.copyOf(bindings);
            tasks = tasks == null ? null : List.copyOf(tasks);
        }
    }

    /** One received message: its run, state and stage, and the reply parts to deliver. */
    @Builder(toBuilder = true)
    public record Task(String id, String conversation, String chatId, String replyTo, String senderId, String runId,
                       String turnId, String input, Execution state, long acceptedAt, String stage, String sessionId,
                       long startedAt, long nextHeartbeatAt, long finishedAt, List<Part> parts) {
        public Task {
            parts = parts == null ? List.of() : List.copyOf(parts);
        }
    }

    /** One chunk of a reply, delivered as its own message under its own id. */
    @Builder(toBuilder = true)
    public record Part(String id, String text, Delivery status, int attempts, long firstAttemptAt, long retryAt,
                       String errorCode, String messageId) {
    }

    public enum Delivery {
        PENDING, SENDING, SENT, RETRY_WAIT, FAILED, UNKNOWN
    }

    public enum Execution {
        QUEUED, RUNNING, STOPPING, SUCCEEDED, FAILED, CANCELLED, INTERRUPTED, TIMED_OUT, EXPIRED, CLEARED;

        public boolean active() {
            return this == QUEUED || this == RUNNING || this == STOPPING;
        }
    }
}
