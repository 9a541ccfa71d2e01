package sollenor.agent.network.review.life;

import sollenor.agent.agents.reset.ResetBarrier;

import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Drives life reviews on two daemon threads. Each runs on a 2 second fixed delay, so one run never
 * overlaps the next.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class LifeReviewRuntime {
    private final LifeReviewRepository repository;
    private final LifeReviewService reviews;
    private final LifeOutreachService outreach;
    private final ResetBarrier barrier;
    private final Clock automationClock;
    @Autowired(required = false)
    private LifeCompanionService companion;
    private final ConcurrentMap<String, String> skipNotices = new ConcurrentHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "life-review-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * A separate thread, so a slow generate pass cannot delay tick.
     */
    private final ScheduledExecutorService generationWorker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "life-review-generation");
        t.setDaemon(true);
        return t;
    });

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // Migration and recovery run only if no reset is in progress at startup; otherwise they
        // are skipped for this process. Both loops start either way.
        if (!barrier.blocked())
            try (ResetBarrier.Lease ignored = barrier.enter()) {
                repository.migrateMailSecrets();
                repository.recover();
            }
        worker.scheduleWithFixedDelay(this::tick, 2, 2, TimeUnit.SECONDS);
        generationWorker.scheduleWithFixedDelay(this::generate, 2, 2, TimeUnit.SECONDS);
    }

    /**
     * Failures are caught per owner, so one bad settings row cannot stop the others. They are
     * caught again outside, so nothing reaches the executor, which would cancel all later runs.
     */
    public void tick() {
        if (barrier.blocked()) return;
        try (ResetBarrier.Lease ignored = barrier.enter()) {
            for (LifeReviewModels.Settings settings : repository.enabled()) {
                String noticeKey = "tick:" + settings.owner();
                try {
                    ZonedDateTime local = automationClock.instant().atZone(ZoneId.of(settings.timezone()));
                    // The trigger hour comes from an active, unexpired habit; otherwise it is 21.
                    int triggerHour = repository.habit(settings.owner()).filter(h -> h.active() && automationClock.instant().isBefore(h.expiresAt()))
                        .map(LifeReviewModels.Habit::availableHour).orElse(21);
                    // Prepares at most once per local date. With hour 21 in Asia/Shanghai, 21:05
                    // local prepares if nothing exists for that date, while 20:59 waits.
                    if (local.getHour() >= triggerHour && repository.latest(settings.owner(), local.toLocalDate()).isEmpty()) {
                        reviews.prepare(settings.owner(), new LifeReviewDtos.Prepare(local.toLocalDate(), 0, false));
                    }
                    outreach.tick(settings.owner());
                    // Clearing the key lets the next failure log again.
                    skipNotices.remove(noticeKey);
                } catch (RuntimeException e) { warnOnce(noticeKey, "生活复盘调度跳过：{}", e); }
            }
            skipNotices.remove("tick:global");
        } catch (RuntimeException e) { warnOnce("tick:global", "生活复盘后台暂停：{}", e); }
    }

    void generate() {
        if (barrier.blocked()) return;
        try (ResetBarrier.Lease ignored = barrier.enter()) {
            reviews.tick();
            // companion is optional, and this pass is skipped when no bean exists.
            if (companion != null) for (LifeReviewModels.Settings settings : repository.enabled()) {
                String noticeKey = "companion:" + settings.owner();
                try {
                    companion.tick(settings.owner());
                    skipNotices.remove(noticeKey);
                } catch (RuntimeException e) { warnOnce(noticeKey, "主动陪伴调度跳过：{}", e); }
            }
            skipNotices.remove("generate:global");
        } catch (RuntimeException e) { warnOnce("generate:global", "生活复盘生成调度暂停：{}", e); }
    }

    /**
     * Logs once per distinct failure; the signature is class name plus message. The same error
     * every 2 seconds logs once, while a new message, or a success in between, logs again. Only
     * the class name is written.
     */
    private void warnOnce(String key, String template, RuntimeException e) {
        String signature = e.getClass().getSimpleName() + ":" + Objects.toString(e.getMessage(), "");
        if (!signature.equals(skipNotices.put(key, signature))) log.warn(template, e.getClass().getSimpleName());
    }

    @PreDestroy
    public void close() {
        // Interrupts running passes. The threads are daemons and do not hold up JVM exit.
        worker.shutdownNow();
        generationWorker.shutdownNow();
    }
}
