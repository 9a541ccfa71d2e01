/*
 * Streams per-owner task snapshots to server-sent-event clients. subscribe registers a client and
 * queues the owner's current snapshot, changed reads a fresh snapshot after a committed change and
 * offers it to that owner's clients, and a 15-second heartbeat queues a pulse for every client.
 * Each Client keeps at most one pending snapshot and one pulse flag, and has at most one send task
 * queued or running on a shared two-thread pool. subscribe, changed and close all lock on the
 * tasks service object. This orders the closing flag, snapshot reads and client registration
 * against each other.
 */
package sollenor.agent.network.automation.service;

import sollenor.agent.network.automation.dto.AutomationDtos;
import sollenor.agent.network.automation.event.TasksChanged;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
@Slf4j
public class AutomationStream {

    private final AutomationService tasks;
    /**
     * Sets are created lazily in subscribe. remove only takes a client out of its set, so an
     * owner's entry can stay as an empty set, which changed treats as having no subscribers.
     */
    private final Map<String, Set<Client>> clients = new ConcurrentHashMap<>();
    /**
     * The threads are daemons, so they never keep the JVM alive. Two threads serve every client.
     */
    private final ExecutorService senders = Executors.newFixedThreadPool(2, runnable -> {
        var thread = new Thread(runnable, "automation-sse-send");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
        var thread = new Thread(runnable, "automation-sse-heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because schedule and send read it on sender threads without holding the lock.
     */
    private volatile boolean closing;

    public AutomationStream(AutomationService tasks) {
        this.tasks = tasks;
        // A pulse only sets a flag. If a snapshot is also pending, send writes the snapshot first
        // and its finally block reschedules, so the heartbeat is delayed rather than dropped.
        heartbeat.scheduleWithFixedDelay(
                () -> clients.values().forEach(set -> set.forEach(Client::pulse)),
                15,
                15,
                TimeUnit.SECONDS
        );
    }

    public SseEmitter subscribe(String owner) {
        // A timeout of 0 means the emitter never times out on its own, so a client leaves only by
        // completion, error or close.
        var emitter = new SseEmitter(0L);
        var client = new Client(owner, emitter);
        // The callbacks are registered before the client is added, so a disconnect at any later
        // point removes it.
        emitter.onCompletion(client::remove);
        emitter.onTimeout(client::remove);
        emitter.onError(error -> client.remove());
        // Because changed takes the same lock, it cannot run between reading this snapshot and
        // adding the client.
        synchronized (tasks) {
            // After close, a subscriber gets an emitter that is already completed and is never
            // registered.
            if (closing) {
                emitter.complete();
                return emitter;
            }
            var snapshot = tasks.snapshot(owner);
            clients.computeIfAbsent(owner, ignored -> ConcurrentHashMap.newKeySet()).add(client);
            client.offer(snapshot);
        }
        return emitter;
    }

    /**
     * With the default after-commit phase, the snapshot read here sees the committed change.
     */
    @TransactionalEventListener
    public void changed(TasksChanged event) {
        synchronized (tasks) {
            // getOrDefault avoids creating a map entry for owners with no subscribers.
            var subscribers = clients.getOrDefault(event.ownerId(), Set.of());
            if (closing || subscribers.isEmpty()) {
                return;
            }
            try {
                var snapshot = tasks.snapshot(event.ownerId());
                var update = snapshot.withActivityOnly(event.activityOnly());
                subscribers.forEach(client -> client.offer(update));
            } catch (RuntimeException error) {
                log.warn("任务快照读取失败，将断开订阅以重新同步：{}", error.getClass().getSimpleName());
                subscribers.forEach(client -> senders.execute(client::complete));
            }
        }
    }

    @EventListener(ContextClosedEvent.class)
    public void close() {
        List<Client> active;
        synchronized (tasks) {
            // closing is set under the lock, so no later subscribe or changed call can register or
            // offer.
            closing = true;
            active = clients.values().stream().flatMap(Set::stream).toList();
            clients.clear();
        }
        // Emitters are completed after the lock is released. Because the map was already cleared,
        // remove finds no set to update.
        heartbeat.shutdownNow();
        senders.shutdownNow();
        active.forEach(Client::complete);
    }

    private final class Client {
        private final String owner;
        private final SseEmitter emitter;
        /**
         * Holds the latest unsent snapshot. A newer offer replaces an older one, so a slow client
         * receives only the newest state.
         */
        private final AtomicReference<AutomationDtos.Snapshot> pending = new AtomicReference<>();
        /**
         * True while a send task is queued or running for this client.
         */
        private final AtomicBoolean scheduled = new AtomicBoolean();
        private final AtomicBoolean pulsePending = new AtomicBoolean();
        /**
         * Volatile because sender threads read it.
         */
        private volatile boolean removed;

        private Client(String owner, SseEmitter emitter) {
            this.owner = owner;
            this.emitter = emitter;
        }

        /**
         * Merge example: if a full snapshot is pending and an activity-only one arrives, the newer
         * data is kept but flagged as full. In every other case the new snapshot replaces the
         * pending one unchanged.
         */
        private void offer(AutomationDtos.Snapshot snapshot) {
            // An activity-only update must not downgrade a pending full snapshot.
            pending.updateAndGet(previous -> previous == null || previous.activityOnly() || !snapshot.activityOnly()
                    ? snapshot
                    : snapshot.withActivityOnly(false));
            schedule();
        }

        private void pulse() {
            pulsePending.set(true);
            schedule();
        }

        /**
         * compareAndSet lets only one caller submit a task. If the pool rejects it, the flag is
         * reset so a later offer can try again, and the warning is logged only when not closing.
         */
        private void schedule() {
            if (!removed && !closing && scheduled.compareAndSet(false, true)) {
                try {
                    senders.execute(this::send);
                } catch (RejectedExecutionException error) {
                    scheduled.set(false);
                    if (!closing) {
                        log.warn("任务快照发送队列不可用：{}", error.getClass().getSimpleName());
                    }
                }
            }
        }

        /**
         * Each run writes one event. A pending snapshot takes priority over a heartbeat, and the
         * finally block reschedules for whatever is left.
         */
        private void send() {
            try {
                if (removed || closing) {
                    return;
                }
                var snapshot = pending.getAndSet(null);
                if (snapshot != null) {
                    emitter.send(SseEmitter.event().name("snapshot").data(snapshot));
                } else if (pulsePending.getAndSet(false)) {
                    emitter.send(SseEmitter.event().name("heartbeat").data("ok"));
                }
            } catch (IOException | RuntimeException error) {
                // Any write failure is taken as a disconnect and completes the client.
                log.debug("任务事件客户端已断开：{}", error.getClass().getSimpleName());
                complete();
            } finally {
                // The flag is cleared before checking for more work. An offer that arrives during
                // the write either schedules its own task or is caught by this check, so no update
                // is lost.
                scheduled.set(false);
                if (pending.get() != null || pulsePending.get()) {
                    schedule();
                }
            }
        }

        /**
         * Idempotent. Clearing pending and pulsePending makes any already-queued send do nothing.
         */
        private void remove() {
            removed = true;
            pending.set(null);
            pulsePending.set(false);
            var subscribers = clients.get(owner);
            if (subscribers != null) {
                subscribers.remove(this);
            }
        }

        /**
         * remove runs first so nothing more is scheduled. A later completion callback just repeats
         * the idempotent remove.
         */
        private void complete() {
            remove();
            emitter.complete();
        }
    }
}
