/*
 * Drives automation on one background thread. Once the application is ready, it runs a pass after
 * 5 seconds and then 5 seconds after each pass ends. A pass first runs due tasks and then sends
 * pending mails, and is skipped while the reset barrier is blocked. Shutdown interrupts the
 * thread.
 */
package sollenor.agent.network.automation.service;

import sollenor.agent.agents.reset.ResetBarrier;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Runs due automation tasks and sends pending report mails every 5 seconds.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AutomationRuntime {
    private final AutomationService tasks;
    private final AutomationMailSender mails;
    private final ResetBarrier resetBarrier;
    /**
     * A single thread means passes never overlap; a daemon thread does not hold the JVM open.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        var thread = new Thread(r, "automation-worker");
        thread.setDaemon(true);
        return thread;
    });

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // With a fixed delay, a slow pass pushes the next one back instead of queuing a second.
        worker.scheduleWithFixedDelay(() -> {
            // While a reset is blocking, nothing runs and no mail is sent.
            if (resetBarrier.blocked()) {
                return;
            }
            // Each step is caught on its own, so a failure in runDue still lets the mail step run.
            // Catching also keeps the scheduled task alive, because an escaping exception would
            // stop its later runs.
            try {
                tasks.runDue();
            } catch (RuntimeException exception) {
                log.error("自动化任务处理失败：{}", exception.getClass().getSimpleName());
            }
            try {
                mails.sendPending();
            } catch (RuntimeException exception) {
                log.error("报告邮件发送失败：{}", exception.getClass().getSimpleName());
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void close() {
        // shutdownNow interrupts a pass that is still running.
        worker.shutdownNow();
    }
}
