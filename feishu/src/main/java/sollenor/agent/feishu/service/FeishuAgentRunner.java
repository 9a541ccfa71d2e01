/*
 * Runs one agent turn for a Feishu message and turns its outcome into a Reply with user-facing
 * text. run starts a streamed agent call and polls its event queue in 100 ms slices. Before each
 * poll, checkStop enforces the deadline and cancels the session once a stop reason exists. A
 * permission request is approved automatically and polling moves to the resumed session, unless a
 * stop is pending. Terminal events wait on the completion future through awaitSettlement, and
 * reply maps the final status to text. A Control object shared with the caller carries the first
 * stop reason and the current progress stage.
 */
package sollenor.agent.feishu.service;

import sollenor.agent.agents.agent.AgentImageAttachment;
import sollenor.agent.agents.agent.AgentService;
import sollenor.agent.agents.agent.AgentUserCall;
import sollenor.agent.agents.agent.event.AgentStreamEvent;
import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.agents.session.AgentStreamSession;
import sollenor.agent.agents.session.AgentTurnResult;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class FeishuAgentRunner {

    private final AgentService agentService;
    private final LongSupplier nanoTime;

    @Autowired
    public FeishuAgentRunner(AgentService agentService) {
        // The package-private constructor lets a different clock be supplied. Only elapsed time is
        // derived from it.
        this(agentService, System::nanoTime);
    }

    FeishuAgentRunner(AgentService agentService, LongSupplier nanoTime) {
        this.agentService = agentService;
        this.nanoTime = nanoTime;
    }

    public Reply run(String sessionId, String runId, String turnId, String input,
                     List<AgentImageAttachment> images, Duration timeout, Control control) {
        // The deadline is an absolute nanoTime value. checkStop compares it by subtraction.
        long deadline = nanoTime.getAsLong() + timeout.toNanos();
        AgentStreamSession session = null;
        String pendingApprovalId = null;
        boolean interrupted = false;
        try {
            // When a stop was requested before the call starts, no agent call is made and the
            // Reply has a null result.
            if (control.stopping()) {
                return new Reply(null, control.reason(), "任务在执行前已停止。");
            }
            session = agentService.streamAgent(new AgentUserCall(
                    sessionId, input, input, List.of(), runId, turnId, images, MemorySourceRegistry.Channel.FEISHU));
            while (true) {
                checkStop(session, deadline, control);
                AgentStreamEvent event;
                try {
                    // Returns null after 100 ms with no event. A null event skips the stage and
                    // terminal checks and goes to the completion check.
                    event = session.queue().poll(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException exception) {
                    // The interrupt is recorded and reapplied in finally. Looping again lets the
                    // next checkStop cancel the session under the "shutdown" reason, unless an
                    // earlier reason is already set.
                    interrupted = true;
                    control.stop("shutdown");
                    continue;
                }

                // The paused session must settle before anything else happens. If a stop is
                // pending, the approval is cancelled and that result is returned. Otherwise
                // autoApproveAndResume returns a new session, which replaces the old one for
                // polling. pendingApprovalId stays set until the resume succeeds, so the catch
                // block can cancel an approval left open by an exception.
                if (event instanceof AgentStreamEvent.PermissionRequired permission) {
                    pendingApprovalId = permission.approvalId();
                    awaitSettlement(session, deadline, control);
                    if (control.stopping()) {
                        AgentTurnResult stopped = agentService.cancelPendingApproval(
                                sessionId, permission.approvalId(), runId);
                        return new Reply(stopped, control.reason(), "任务已停止。");
                    }
                    session = agentService.autoApproveAndResume(sessionId, permission.approvalId());
                    pendingApprovalId = null;
                    continue;
                }
                // Other event types leave the last stage text unchanged.
                if (event instanceof AgentStreamEvent.ToolCall) {
                    control.stage("正在执行工具");
                } else if (event instanceof AgentStreamEvent.ToolResult) {
                    control.stage("正在整理工具结果");
                } else if (event instanceof AgentStreamEvent.TextDelta) {
                    control.stage("正在生成回答");
                }
                if (event != null && event.isTerminal()) {
                    // The event's own failure text is used only when the settled result is neither
                    // COMPLETED nor CANCELLED.
                    AgentTurnResult result = awaitSettlement(session, deadline, control);
                    String failure = event instanceof AgentStreamEvent.Failed failed
                            ? failed.message() : "本次处理失败，请稍后重试。";
                    return reply(result, control, failure);
                }
                // Covers a session that finished without delivering a terminal event. The settled
                // result is still returned once every queued event has been consumed.
                if (session.completion().toCompletableFuture().isDone() && session.queue().isEmpty()) {
                    return reply(awaitSettlement(session, deadline, control), control,
                            "任务已结束，但未能取得已保存的最终结果。");
                }
            }
        } catch (RuntimeException exception) {
            // Only the exception class name is logged, not its message.
            log.error("飞书运行适配失败：runId={}, errorType={}", runId, exception.getClass().getSimpleName());
            // A still-running session is stopped with "failure" (unless another reason came first)
            // and awaited, so it is cancelled before the reply is built.
            if (session != null && !session.completion().toCompletableFuture().isDone()) {
                control.stop("failure");
                awaitSettlement(session, deadline, control);
            }
            if (pendingApprovalId != null) {
                // This Reply always reports "failure" as its stop reason, whatever reason Control
                // holds.
                AgentTurnResult stopped = agentService.cancelPendingApproval(sessionId, pendingApprovalId, runId);
                return new Reply(stopped, "failure", "权限恢复失败，本次任务已停止，请稍后重试。");
            }
            return new Reply(null, control.reason(), "本次处理失败，请检查桌面端任务状态后重试。");
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * COMPLETED yields the agent's content with no stop reason, even if a stop was requested
     * meanwhile. CANCELLED gets a timeout-specific text only when the reason is exactly "timeout".
     * Anything else, including a null result, uses the supplied failure text.
     */
    private Reply reply(AgentTurnResult result, Control control, String failure) {
        if (result != null && result.status() == TranscriptMessageDto.MessageStatus.COMPLETED) {
            return new Reply(result, null, result.content());
        }
        if (result != null && result.status() == TranscriptMessageDto.MessageStatus.CANCELLED) {
            return new Reply(result, control.reason(),
                    "timeout".equals(control.reason()) ? "本次处理已超时，任务已停止。" : "任务已停止。");
        }
        return new Reply(result, control.reason(), failure);
    }

    private void checkStop(AgentStreamSession session, long deadline, Control control) {
        // Comparing now minus deadline against zero stays correct even if nanoTime values wrap
        // past Long.MAX_VALUE. Cancellation is requested again on every call while stopping until
        // the session completes.
        if (nanoTime.getAsLong() - deadline >= 0L) {
            control.stop("timeout");
        }
        if (control.stopping() && !session.completion().toCompletableFuture().isDone()) {
            session.requestCancellation();
        }
    }

    /**
     * Waits on the completion future in 100 ms slices and runs checkStop between slices, so a
     * timeout or external stop still cancels the session while waiting. It has no limit of its own
     * and returns only when the future completes. A failed future becomes IllegalStateException,
     * which run's RuntimeException handler catches when the call comes from its try block.
     */
    private AgentTurnResult awaitSettlement(AgentStreamSession session, long deadline, Control control) {
        boolean interrupted = false;
        try {
            while (true) {
                checkStop(session, deadline, control);
                try {
                    return session.completion().toCompletableFuture().get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                } catch (InterruptedException exception) {
                    interrupted = true;
                    control.stop("shutdown");
                } catch (ExecutionException exception) {
                    throw new IllegalStateException("Agent 收尾结果不可用");
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Shared between the runner thread and other threads.
     */
    public static final class Control {
        private final AtomicReference<String> reason = new AtomicReference<>();
        private volatile String stage = "正在处理";

        public void stop(String reason) {
            // The first reason wins. For example, stop("timeout") followed by stop("shutdown")
            // leaves "timeout".
            this.reason.compareAndSet(null, reason);
        }

        public boolean stopping() {
            return reason.get() != null;
        }

        public String reason() {
            return reason.get();
        }

        public String stage() {
            return stage;
        }

        /**
         * Package-private, so only this package updates the stage, while stage() is readable from
         * anywhere.
         */
        void stage(String stage) {
            this.stage = stage;
        }
    }

    /**
     * result is null when no agent call was made or the run failed before settling. stopReason is
     * null after a completed turn.
     */
    public record Reply(AgentTurnResult result, String stopReason, String text) {}
}
