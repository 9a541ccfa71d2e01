/*
 * Once the application is ready, one daemon thread runs a round every 5 seconds: it advances
 * review work items, then freezes review emails that are ready. A round is skipped while the reset
 * barrier is blocked. The thread is stopped when the bean is destroyed.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.agents.reset.ResetBarrier;

import jakarta.annotation.PreDestroy;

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
 * 复盘工作器和邮件冻结器的低频再驱动。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ReviewRuntime {
    private final ReviewCoachService reviews;
    private final ReviewDeliveryService deliveries;
    /**
     * A single thread means rounds never overlap, and being a daemon it does not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        var thread = new Thread(r, "review-worker");
        thread.setDaemon(true);
        return thread;
    });
    @Autowired
    private ResetBarrier resetBarrier;

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // With a fixed delay, the first round starts 5 seconds after start and each later one 5
        // seconds after the previous round ends.
        worker.scheduleWithFixedDelay(() -> {
            if (resetBarrier.blocked()) {
                return;
            }
            // Each step has its own catch, so a failing tick still lets freezing run. An exception
            // escaping the task would also cancel every later run. Only the exception's class name
            // is logged.
            try {
                reviews.tick();
            } catch (RuntimeException exception) {
                log.error("复盘工作项处理失败：{}", exception.getClass().getSimpleName());
            }
            try {
                deliveries.freezeReady();
            } catch (RuntimeException exception) {
                log.error("复盘邮件冻结失败：{}", exception.getClass().getSimpleName());
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void close() {
        // Interrupts any round in progress and drops the rounds still scheduled.
        worker.shutdownNow();
    }
}
