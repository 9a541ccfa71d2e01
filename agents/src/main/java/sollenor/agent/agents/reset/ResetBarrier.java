package sollenor.agent.agents.reset;

import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.agents.storage.JsonFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

/**
 * Keeps writers out while a factory reset runs. Its state is saved under the storage root, so a
 * reset still blocked when the backend stops is seen again on start. Writers hold a {@link Lease};
 * a thread that already holds one may enter again without checks. Completing a reset bumps the
 * generation, which makes every older generation stale.
 */
@Component
public class ResetBarrier {

    public interface Lease extends AutoCloseable {
        @Override
        void close();

        /** The generation current when the lease was taken. */
        long generation();
    }

    public record State(long generation, String requestId, String owner, String resetId, String scopeVersion,
                        long revision, String status, List<String> completedSteps, String message) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path file;
    private final Map<Thread, Integer> holders = new HashMap<>();
    private State state;
    private volatile boolean runtimeUsed;

    public ResetBarrier(AgentStorageProperties storage) throws IOException {
        this.file = storage.getRootDirectory().resolve("reset").resolve("barrier.json");
        this.state = Files.exists(file) ? JSON.readValue(file.toFile(), State.class)
                : new State(0, null, null, null, null, 0, "IDLE", List.of(), null);
    }

    public synchronized State state() {
        return state;
    }

    public synchronized boolean blocked() {
        return !List.of("IDLE", "COMPLETED").contains(state.status());
    }

    public synchronized boolean isCurrent(long generation) {
        return generation == state.generation();
    }

    public Lease enter() {
        return enter(null);
    }

    /**
     * Fails while a reset is blocked, or when the expected generation is not the current one
     * (null skips that check); a nested enter on a thread that holds a lease always passes.
     */
    public synchronized Lease enter(Long expectedGeneration) {
        Thread thread = Thread.currentThread();
        if (!holders.containsKey(thread)) {
            if (blocked()) {
                throw new ResetBlockedException(423, "Agent 正在恢复出厂设置，请等待完成后重试");
            }
            if (expectedGeneration != null && expectedGeneration != state.generation()) {
                throw new ResetBlockedException(409, "Agent 代次已变化，请重新读取重置状态");
            }
        }
        holders.merge(thread, 1, Integer::sum);
        long generation = state.generation();
        return new Lease() {
            private boolean closed;

            @Override
            public long generation() {
                return generation;
            }

            @Override
            public void close() {
                synchronized (ResetBarrier.this) {
                    if (closed) {
                        return;
                    }
                    closed = true;
                    holders.computeIfPresent(thread, (key, count) -> count > 1 ? count - 1 : null);
                    ResetBarrier.this.notifyAll();
                }
            }
        };
    }

    /** Waits until no lease is held; false when the timeout passes first. */
    public synchronized boolean awaitIdle(Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!holders.isEmpty()) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            wait(Math.max(1, left / 1_000_000));
        }
        return true;
    }

    public void markRuntimeUsed() {
        runtimeUsed = true;
    }

    public boolean runtimeUsed() {
        return runtimeUsed;
    }

    public synchronized void begin(String resetId, String requestId, String owner, String scopeVersion) {
        if (blocked()) {
            throw new IllegalStateException("已有重置任务");
        }
        save(new State(state.generation(), requestId, owner, resetId, scopeVersion, state.revision() + 1,
                "BLOCKED", List.of(), "已开始重置"));
    }

    public synchronized void progress(String status, String message) {
        save(new State(state.generation(), state.requestId(), state.owner(), state.resetId(), state.scopeVersion(),
                state.revision() + 1, status, state.completedSteps(), message));
    }

    public synchronized void stepDone(String step) {
        List<String> steps = new ArrayList<>(state.completedSteps());
        if (!steps.contains(step)) {
            steps.add(step);
        }
        save(new State(state.generation(), state.requestId(), state.owner(), state.resetId(), state.scopeVersion(),
                state.revision() + 1, state.status(), List.copyOf(steps), state.message()));
    }

    public synchronized void complete(String message) {
        save(new State(state.generation() + 1, state.requestId(), state.owner(), state.resetId(),
                state.scopeVersion(), state.revision() + 1, "COMPLETED", state.completedSteps(), message));
    }

    /**
     * Writes the state first, then takes it; a state that cannot be written is refused with
     * IllegalStateException.
     */
    private void save(State next) {
        try {
            JsonFiles.write(JSON, file, next);
        } catch (IOException exception) {
            throw new IllegalStateException("重置状态无法保存", exception);
        }
        state = next;
    }
}
