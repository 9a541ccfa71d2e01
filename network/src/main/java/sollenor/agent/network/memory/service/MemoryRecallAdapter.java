/*
 * Recalls stored experience fragments for the current user's query from a remote recall gateway,
 * gated by ownership, grant, budget and a reset barrier generation. recall checks the request on
 * the caller's thread, then runs perform on a virtual thread that holds one of two permits and a
 * barrier lease, while the caller polls the shared future until the deadline, cancellation or
 * shutdown. perform re-reads memory state, reserves a daily budget in a transaction, queries the
 * gateway and turns each candidate into evidence by resolving its document ids to verified source
 * rows. validScope compares live state with the snapshot in Scope, both during the call and lazily
 * from each returned fragment. The permits, the live worker set and the closed flag are shared
 * between recall and close.
 */
package sollenor.agent.network.memory.service;

import sollenor.agent.agents.context.PersonalContextService;
import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.memory.MemoryRecallPort;
import sollenor.agent.agents.memory.MemorySourcePolicy;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.reset.ResetBlockedException;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.network.memory.client.MemoryRecallGateway;
import sollenor.agent.network.memory.model.MemoryModels;
import sollenor.agent.network.memory.repository.MemoryRecallRepository;
import sollenor.agent.network.memory.repository.MemorySyncRepository;

import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Component
public class MemoryRecallAdapter implements MemoryRecallPort {
    private final MemoryService memory;
    private final MemoryRecallGateway gateway;
    private final MemoryRecallRepository repository;
    private final MemorySyncRepository sources;
    private final MemorySourceVerifier verifier;
    private final PersonalContextService profiles;
    private final ResetBarrier barrier;
    private final CurrentUserProvider user;
    private final Clock clock;
    private final TransactionTemplate transaction;
    private final Duration timeout;
    /**
     * At most two recalls run at once; a third caller gets UNAVAILABLE at once instead of waiting.
     */
    private final Semaphore permits = new Semaphore(2);
    /**
     * Live worker threads, kept so close can interrupt them; each worker removes itself in its
     * finally block.
     */
    private final Set<Thread> workers = ConcurrentHashMap.newKeySet();
    /**
     * Set only by close and never cleared; recall, the wait loop, the gateway control and
     * validScope all read it.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    @Autowired
    public MemoryRecallAdapter(MemoryService memory, MemoryRecallGateway gateway, MemoryRecallRepository repository,
                               MemorySyncRepository sources, MemorySourceVerifier verifier,
                               PersonalContextService profiles, ResetBarrier barrier, CurrentUserProvider user,
                               Clock automationClock, PlatformTransactionManager manager) {
        // The default deadline is the largest value the full constructor accepts.
        this(memory, gateway, repository, sources, verifier, profiles, barrier, user, automationClock, manager,
                Duration.ofMillis(1500));
    }

    public MemoryRecallAdapter(MemoryService memory, MemoryRecallGateway gateway, MemoryRecallRepository repository,
                               MemorySyncRepository sources, MemorySourceVerifier verifier,
                               PersonalContextService profiles, ResetBarrier barrier, CurrentUserProvider user,
                               Clock clock, PlatformTransactionManager manager, Duration timeout) {
        this.memory = memory;
        this.gateway = gateway;
        this.repository = repository;
        this.sources = sources;
        this.verifier = verifier;
        this.profiles = profiles;
        this.barrier = barrier;
        this.user = user;
        this.clock = clock;
        this.transaction = new TransactionTemplate(manager);
        this.timeout = timeout;
        // The timeout must lie in (0, 1500 ms]: zero, negative or 2 s is rejected, and the
        // half-built instance is discarded.
        if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(Duration.ofMillis(1500)) > 0) {
            throw new IllegalArgumentException("召回期限无效");
        }
    }

    @Override
    public Result recall(Request request) {
        if (closed.get()) {
            return Result.empty(Status.UNAVAILABLE);
        }
        // A null fingerprint becomes "" so the blank checks here and in perform work; it is
        // captured once and handed to the worker.
        String recipient = Objects.requireNonNullElse(gateway.recipientFingerprint(), "");
        // NOT_CONFIGURED only when both the fingerprint and remote memory are missing; a blank
        // fingerprint alone passes here and perform returns PAUSED.
        if (recipient.isBlank() && !memory.remoteAvailable()) {
            return Result.empty(Status.NOT_CONFIGURED);
        }
        // The owner must equal the current user id, a channel must be set and the query must pass
        // the source policy text check.
        if (request == null || !Objects.equals(request.owner(), user.currentUserId()) || request.channel() == null
                || !MemorySourcePolicy.eligibleText(request.query())) {
            return Result.empty(Status.NOT_AUTHORIZED);
        }
        if (request.cancelled().getAsBoolean()) {
            return Result.empty(Status.CANCELLED);
        }
        // Non-blocking acquire; the worker's finally releases the permit, or the start-failure
        // branch does if the thread never runs.
        if (!permits.tryAcquire()) {
            return Result.empty(Status.UNAVAILABLE);
        }
        // The generation is read before the worker starts, so a reset in between makes
        // barrier.enter fail or validScope return false.
        long generation = barrier.state().generation();
        // Deadline in System.nanoTime units, shared by the wait loop below and by perform through
        // the gateway control.
        long deadline = System.nanoTime() + timeout.toNanos();
        // Set in recall's finally so the worker's control sees that the caller stopped waiting.
        AtomicBoolean cancelled = new AtomicBoolean();
        CompletableFuture<Result> result = new CompletableFuture<>();
        Thread worker = Thread.ofVirtual().unstarted(() -> {
            try {
                // The lease is held for the whole of perform; if the barrier refuses entry the
                // result is CANCELLED.
                try (ResetBarrier.Lease ignored = barrier.enter(generation)) {
                    result.complete(perform(request, recipient, generation, deadline, cancelled));
                }
            } catch (ResetBlockedException blocked) {
                result.complete(Result.empty(Status.CANCELLED));
            } catch (RuntimeException failure) {
                // Only the exception type is logged, not its message.
                log.warn("经历召回降级：errorType={}", failure.getClass().getSimpleName());
                result.complete(Result.empty(Status.UNAVAILABLE));
            } finally {
                // The permit returns only when the worker ends, so a worker still running after
                // the caller timed out keeps its slot busy.
                permits.release();
                workers.remove(Thread.currentThread());
            }
        });
        // Added before start so close can already interrupt it and the worker's own remove cannot
        // run before this add.
        workers.add(worker);
        try {
            worker.start();
        } catch (RuntimeException exception) {
            workers.remove(worker);
            permits.release();
            throw exception;
        }
        try {
            // Wait in short slices so cancellation and shutdown are noticed before the deadline.
            while (!request.cancelled().getAsBoolean() && !closed.get()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    return Result.empty(Status.TIMEOUT);
                }
                try {
                    // Each wait is at most 20 ms; with 7 ms remaining it waits 7 ms, then the next
                    // pass returns TIMEOUT.
                    Result completed = result.get(Math.min(remaining, 20_000_000L), TimeUnit.NANOSECONDS);
                    // A finished result is still dropped if cancellation, close or the deadline
                    // happened while waiting.
                    if (request.cancelled().getAsBoolean() || closed.get()) {
                        return Result.empty(Status.CANCELLED);
                    }
                    if (System.nanoTime() >= deadline) {
                        return Result.empty(Status.TIMEOUT);
                    }
                    return completed;
                } catch (TimeoutException ignored) {
                }
            }
            // Leaving the loop means the request was cancelled or the adapter closed.
            return Result.empty(Status.CANCELLED);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return Result.empty(Status.CANCELLED);
        } catch (ExecutionException exception) {
            log.warn("经历召回任务失败：errorType={}", exception.getCause().getClass().getSimpleName());
            return Result.empty(Status.UNAVAILABLE);
        } finally {
            // Runs on every exit path: marks the call abandoned and interrupts a worker that is
            // still alive.
            cancelled.set(true);
            if (worker.isAlive()) {
                worker.interrupt();
            }
        }
    }

    /**
     * Runs on the worker thread under the barrier lease; returns an empty Result with a status at
     * the first failed check, otherwise the collected fragments.
     */
    private Result perform(Request request, String recipient, long generation, long deadline,
                           AtomicBoolean cancelled) {
        MemoryModels.State state = memory.state();
        // The request channel must be one of the granted recall channels.
        if (!state.authorized() || !state.grant().recall() || !state.grant().channels().contains(request.channel())) {
            return Result.empty(Status.NOT_AUTHORIZED);
        }
        // PAUSED covers a blank or mismatched fingerprint, auto-recall turned off, or a disabled
        // profile for the owner.
        if (recipient.isBlank() || !recipient.equals(state.recipientFingerprint()) || !state.settings().autoRecall()
                || !profiles.get(request.owner()).enabled()) {
            return Result.empty(Status.PAUSED);
        }
        // Snapshot that validScope later compares against freshly read state.
        Scope scope = new Scope(request.owner(), state, generation);
        MemoryRecallGateway.Control control = new MemoryRecallGateway.Control(deadline,
                () -> cancelled.get() || closed.get() || request.cancelled().getAsBoolean() || !validScope(scope));
        if (control.isCancelled()) {
            return Result.empty(Status.CANCELLED);
        }
        // Budget is reserved per space and per UTC day, keyed by the ISO date string, before the
        // gateway call; a null transaction result counts as not reserved.
        boolean reserved = Boolean.TRUE.equals(transaction.execute(status -> {
            MemoryModels.Limits limits = MemoryModels.Limits.of(state.grant(), memory.runtimePolicy());
            return repository.reserve(state.settings().spaceId(),
                    clock.instant().atZone(ZoneOffset.UTC).toLocalDate().toString(),
                    limits.recallLimit(), limits.recallMeter());
        }));
        if (!reserved) {
            return Result.empty(Status.BUDGET_EXHAUSTED);
        }
        // Truncates by code points so a surrogate pair is never split; a 1200-code-point query
        // keeps its first 1000.
        int points = Math.min(1000, request.query().codePointCount(0, request.query().length()));
        String query = request.query().substring(0, request.query().offsetByCodePoints(0, points));
        // The token budget is capped at 500 and topK at 4, whatever the request asks.
        MemoryRecallGateway.Query call = new MemoryRecallGateway.Query(state.settings().spaceId(), query,
                Math.min(500, request.tokenBudget()), Math.min(4, request.topK()));
        if (control.isCancelled()) {
            return Result.empty(Status.CANCELLED);
        }
        List<MemoryRecallGateway.Candidate> candidates = gateway.recall(call, control);
        if (request.cancelled().getAsBoolean()) {
            return Result.empty(Status.CANCELLED);
        }
        if (System.nanoTime() >= deadline) {
            return Result.empty(Status.TIMEOUT);
        }
        if (!validScope(scope)) {
            return Result.empty(Status.NOT_AUTHORIZED);
        }
        // More than 16 candidates rejects the whole response rather than trimming it.
        if (candidates == null || candidates.size() > 16) {
            return Result.empty(Status.INVALID_RESULT);
        }
        ArrayList<Fragment> fragments = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (MemoryRecallGateway.Candidate candidate : candidates) {
            // The fragment cap is checked in both loops because one candidate can yield up to four
            // evidence items.
            if (fragments.size() >= Math.min(4, request.topK()) || control.isCancelled()) {
                break;
            }
            for (Evidence item : evidence(candidate, scope)) {
                if (fragments.size() >= Math.min(4, request.topK()) || control.isCancelled()) {
                    break;
                }
                MemorySyncRepository.SourceRow row = item.source();
                // The same source row reached through several candidates or documents is added
                // only once.
                if (!seen.add(row.id())) {
                    continue;
                }
                String prefix = item.corrected()
                        ? "用户已纠正的经历说明（以纠正内容为准）：\n"
                        : "历史用户原文（可能含转述、尝试或当时想法，不等于当前立场）：\n";
                // The label is "source id@occurredAt"; the supplier re-checks scope and source
                // when the fragment is used, not only now.
                fragments.add(new Fragment("经历来源 " + row.id() + "@" + row.occurredAt(),
                        prefix + item.text(),
                        () -> validScope(scope) && verifiedOriginal(row, scope) != null));
            }
        }
        if (request.cancelled().getAsBoolean()) {
            return Result.empty(Status.CANCELLED);
        }
        if (System.nanoTime() >= deadline) {
            return Result.empty(Status.TIMEOUT);
        }
        if (!validScope(scope)) {
            return Result.empty(Status.NOT_AUTHORIZED);
        }
        // Fragments give SUCCESS; no fragments with no candidates gives EMPTY; candidates that
        // yielded nothing give INVALID_RESULT.
        return new Result(fragments.isEmpty() ? (candidates.isEmpty() ? Status.EMPTY : Status.INVALID_RESULT)
                : Status.SUCCESS, fragments);
    }

    /**
     * All or nothing per candidate: if any of its documents fails verification, none of its
     * evidence is used.
     */
    private List<Evidence> evidence(MemoryRecallGateway.Candidate candidate, Scope scope) {
        // A candidate needs non-blank text of at most 4000 chars, complete provenance and one to
        // four document ids.
        if (candidate == null || candidate.text() == null || candidate.text().isBlank()
                || candidate.text().length() > 4000 || !candidate.completeProvenance()
                || candidate.documentIds() == null || candidate.documentIds().isEmpty()
                || candidate.documentIds().size() > 4) {
            return List.of();
        }
        ArrayList<Evidence> rows = new ArrayList<>();
        // Duplicate document ids are dropped while keeping their first order.
        for (String document : new LinkedHashSet<>(candidate.documentIds())) {
            Optional<String> id = repository.verifiedSource(scope.state().settings().spaceId(),
                    document, scope.state().recipientFingerprint());
            if (id.isEmpty()) {
                return List.of();
            }
            Optional<MemorySyncRepository.SourceRow> row = sources.sourceForRecall(id.get());
            if (row.isEmpty()) {
                return List.of();
            }
            String original = verifiedOriginal(row.get(), scope);
            if (original == null) {
                return List.of();
            }
            // When corrected, the text from verifiedOriginal is the correction itself, which
            // selects the corrected prefix.
            boolean corrected = repository.correction(row.get().id()).isPresent();
            rows.add(new Evidence(row.get(), original, corrected));
        }
        return List.copyOf(rows);
    }

    /**
     * Returns the text to show for a source, or null when any check fails or throws.
     */
    private String verifiedOriginal(MemorySyncRepository.SourceRow source, Scope scope) {
        try {
            MemoryModels.Grant grant = scope.state().grant();
            // Without long-term recall, a source older than retentionDays is skipped: with 30
            // days, one from 31 days ago returns null.
            boolean aged = !grant.longTermRecall() && source.occurredAt()
                    .plus(Duration.ofDays(grant.retentionDays())).isBefore(clock.instant());
            // Generation and grant revision must match the scope, and the document must still
            // verify for the current recipient fingerprint.
            if (source.generation() != scope.generation() || source.revision() != grant.revision() || aged
                    || repository.verifiedSource(scope.state().settings().spaceId(), source.document(),
                    scope.state().recipientFingerprint()).isEmpty()) {
                return null;
            }
            Optional<MemorySyncRepository.SourceRow> current = sources.sourceForRecall(source.id());
            // A row whose version changed since it was read is rejected.
            if (current.isEmpty() || current.get().version() != source.version()) {
                return null;
            }
            // A stored correction wins over the transcript text.
            Optional<String> corrected = repository.correction(source.id());
            if (corrected.isPresent()) {
                return corrected.get();
            }
            TranscriptService.TurnSnapshot turn = verifier.read(source);
            // The user's original text is used only when the assistant reply of that turn
            // completed.
            return turn != null && turn.assistant() != null
                    && turn.assistant().status() == TranscriptMessageDto.MessageStatus.COMPLETED
                    ? turn.user().content() : null;
        } catch (RuntimeException exception) {
            log.warn("召回来源核对失败：errorType={}", exception.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * False once the barrier moved past the generation, the adapter closed, the profile was
     * disabled, or any grant, setting or fingerprint differs from the snapshot; read errors count
     * as false.
     */
    private boolean validScope(Scope scope) {
        try {
            if (!barrier.isCurrent(scope.generation()) || closed.get() || !profiles.get(scope.owner()).enabled()) {
                return false;
            }
            MemoryModels.State state = memory.state();
            return state.authorized() && state.grant().recall() && state.settings().autoRecall()
                    && state.settings().spaceId().equals(scope.state().settings().spaceId())
                    && state.settings().version() == scope.state().settings().version()
                    && state.grant().revision() == scope.state().grant().revision()
                    && state.recipientFingerprint().equals(gateway.recipientFingerprint());
        } catch (RuntimeException exception) {
            log.debug("召回授权已不可读取：errorType={}", exception.getClass().getSimpleName());
            return false;
        }
    }

    @PreDestroy
    public void close() {
        // Set before interrupting so a worker that checks its control after the interrupt sees it
        // closed.
        closed.set(true);
        workers.forEach(Thread::interrupt);
    }

    private record Scope(String owner, MemoryModels.State state, long generation) {
    }

    private record Evidence(MemorySyncRepository.SourceRow source, String text, boolean corrected) {
        @Override
        public String toString() {
            // Keeps source rows and recalled text out of logs that print the record.
            return "MemoryRecallEvidence{REDACTED}";
        }
    }
}
