/*
 * Runs memory sync on one virtual-thread timer. Each pass is skipped while the reset barrier is
 * blocked or the remote is unavailable; otherwise it enqueues up to a batch of new candidates,
 * then processes up to a batch of due operations, each under its own barrier lease. process skips
 * an operation whose source lock is held, claims a metered slot, then queries or submits through
 * the gateway and stores the resulting state with a backoff time. close sets a flag that stops the
 * loop between operations and that the gateway sees as cancellation.
 */
package sollenor.agent.network.memory.service;

import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.network.memory.client.MemoryRemoteGateway;
import sollenor.agent.network.memory.client.MemoryWriteGateway;
import sollenor.agent.network.memory.model.MemoryModels;
import sollenor.agent.network.memory.repository.MemorySyncRepository;

import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Brings captured sources to the memory server, one pass every {@code sollenor.memory.sync-interval}:
 * queues new sources, then claims each due operation against the day's meter. A pending write is
 * re-read from the transcript, bound to its remote operation id and submitted; a submitted one is
 * queried until it succeeds or fails. Each operation runs under a reset lease and its source lock.
 */
@Slf4j
@Component
public class MemorySyncWorker {
    private final MemoryService memory;
    private final MemorySyncRepository sync;
    private final MemorySourceVerifier verifier;
    private final MemoryWriteGateway gateway;
    private final ResetBarrier barrier;
    private final Clock clock;
    private final Duration interval;
    /**
     * A single thread with fixed-delay scheduling means two passes never overlap.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            Thread.ofVirtual().name("memory-sync").factory());
    /**
     * Volatile because it is written by close and read by the timer thread and the cancellation
     * lambdas.
     */
    private volatile boolean closed;

    public MemorySyncWorker(MemoryService memory, MemorySyncRepository sync, MemorySourceVerifier verifier,
                            MemoryWriteGateway gateway, ResetBarrier barrier, Clock automationClock,
                            @Value("${sollenor.memory.sync-interval:10s}") Duration interval) {
        this.memory = memory;
        this.sync = sync;
        this.verifier = verifier;
        this.gateway = gateway;
        this.barrier = barrier;
        this.clock = automationClock;
        this.interval = interval;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // The first pass runs one interval after startup, and each later delay counts from the end
        // of the previous pass.
        timer.scheduleWithFixedDelay(this::run, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void close() {
        closed = true;
        // shutdownNow also interrupts a pass that is still running.
        timer.shutdownNow();
    }

    private void run() {
        try {
            if (barrier.blocked() || !memory.remoteAvailable()) {
                return;
            }
            String space = memory.settings().spaceId();
            MemoryModels.Limits limits = memory.limits(memory.grant());
            int batch = memory.runtimePolicy().batchSize();
            // Enqueueing holds its own lease, released before operations run, so the barrier can
            // come in between.
            try (ResetBarrier.Lease ignored = barrier.enter()) {
                sync.candidates(space, batch).forEach(sync::enqueue);
            }
            for (MemorySyncRepository.Operation operation : sync.due(space, clock.millis(), batch)) {
                // The flag is checked between operations so shutdown does not start new remote
                // calls.
                if (closed) {
                    return;
                }
                // One lease per operation lets a reset proceed between operations rather than
                // waiting for the whole batch.
                try (ResetBarrier.Lease ignored = barrier.enter()) {
                    process(operation, space, limits);
                }
            }
        } catch (RuntimeException exception) {
            // Catching here ends only this pass; an exception escaping a scheduleWithFixedDelay
            // task would cancel all later runs.
            log.warn("记忆同步本轮中止：errorType={}", exception.getClass().getSimpleName());
        }
    }

    private void process(MemorySyncRepository.Operation operation, String space, MemoryModels.Limits limits) {
        ReentrantLock lock = memory.sourceOperationLock(operation.sourceId());
        // A busy source is skipped without waiting and stays unclaimed for a later pass.
        if (!lock.tryLock()) {
            return;
        }
        try {
            Optional<MemorySyncRepository.SourceRow> source = sync.source(operation.sourceId());
            if (source.isEmpty()) {
                return;
            }
            MemorySyncRepository.SourceRow row = source.get();
            // A submitted or doubtful write is only asked about; any other state is (re)submitted,
            // which the gateway turns into a status query once the operation is on record.
            boolean query = List.of("SUBMITTED", "UNKNOWN").contains(operation.state());
            long now = clock.millis();
            // The meter day is the UTC calendar date, whatever the clock's zone.
            String day = clock.instant().atZone(ZoneOffset.UTC).toLocalDate().toString();
            // Queries count against the status limit and meter, submissions against the write
            // limit; an empty claim token means the operation is not run in this pass.
            Optional<String> token = query
                    ? sync.claim(operation, space, day, now, limits.statusLimit(), limits.statusMeter())
                    : sync.claim(operation, space, day, now, limits.writeLimit(), MemoryModels.Meter.WRITE);
            if (token.isEmpty()) {
                return;
            }
            // Backoff doubles with each attempt or query, up to eight doublings, capped at one
            // hour. Example: a 10s interval after 3 tries gives 80s and reaches 2560s at 8 or
            // more; a 20s interval gives 5120s, cut to 3600s.
            long next = now + Math.min(3_600_000L, interval.toMillis() << Math.min(operation.attempts() + operation.queries(), 8));
            MemoryRemoteGateway.Target target = new MemoryRemoteGateway.Target(space, row.document(), row.recipient(),
                    operation.id());
            MemoryWriteGateway.Outcome outcome;
            if (query) {
                outcome = gateway.query(operation.id(), target, () -> closed);
            } else {
                TranscriptService.TurnSnapshot turn = verifier.read(row);
                // When the transcript turn can no longer be read, the source is invalidated and
                // the operation is left without a finish call.
                if (turn == null) {
                    sync.invalidate(row.id());
                    return;
                }
                if (!memory.isCurrent(row.receipt())) {
                    sync.finish(operation.id(), token.get(), "RETRY_WAIT", next, "SOURCE_NOT_CURRENT");
                    return;
                }
                // The remote operation id is recorded against the receipt before the submit call.
                memory.recordRemoteOperation(row.receipt(), operation.id());
                outcome = gateway.submit(new MemoryWriteGateway.Write(target, operation.id(), row.occurredAt(),
                        row.channel(), turn.user().content()), () -> closed);
            }
            // An UNKNOWN answer to a query stays UNKNOWN, so it is queried again; an UNKNOWN
            // submission goes to RETRY_WAIT, so it is submitted again.
            String state = switch (outcome) {
                case ACCEPTED, PENDING -> "SUBMITTED";
                case SUCCEEDED -> "SUCCEEDED";
                case FAILED -> "FAILED";
                case UNKNOWN -> query ? "UNKNOWN" : "RETRY_WAIT";
            };
            // An error code is stored only for an UNKNOWN outcome.
            sync.finish(operation.id(), token.get(), state, next,
                    outcome == MemoryWriteGateway.Outcome.UNKNOWN ? "REMOTE_UNKNOWN" : null);
        } finally {
            // Unlocked in finally, which also covers the early returns after a successful tryLock.
            lock.unlock();
        }
    }
}
