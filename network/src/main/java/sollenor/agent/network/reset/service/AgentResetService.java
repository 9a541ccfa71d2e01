/*
 * Runs a per-user agent reset in two phases guarded by a ResetBarrier. Preview issues a
 * five-minute ticket bound to the user, the barrier generation and a scope version hashed from the
 * participants. Confirm checks that ticket, starts the barrier and schedules the cleanup on a
 * single virtual-thread executor. The cleanup stops runs and participants, waits for writers to go
 * idle, then cleans each participant, the personal files and the caches, recording each finished
 * step so a retry or restart resumes after it. Every public method synchronizes on the service,
 * which guards the tickets map and the working, pendingRetry and closing flags.
 */
package sollenor.agent.network.reset.service;

import sollenor.agent.agents.agent.permission.PendingApprovalStore;
import sollenor.agent.agents.agent.run.ActiveAgentRunRegistry;
import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.reset.AgentResetFiles;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.reset.ResetParticipant;
import sollenor.agent.agents.reset.ResetScopeException;
import sollenor.agent.agents.subagent.SubagentCatalog;
import sollenor.agent.network.reset.dto.ResetDtos;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AgentResetService {
    /**
     * Prefix of every scope version; scopeVersion appends a hash of the participants' own versions
     * to it.
     */
    public static final String SCOPE = "agent-reset-m2-v1";
    /**
     * confirm compares the typed text with this phrase using equals, so any extra whitespace fails
     * the check.
     */
    public static final String CONFIRMATION = "清除聊天与记忆";

    private final ResetBarrier barrier;
    private final AgentResetFiles files;
    private final CurrentUserProvider user;
    private final PendingApprovalStore approvals;
    private final ActiveAgentRunRegistry runs;
    private final SubagentCatalog subagents;
    private final List<ResetParticipant> participants;
    private final Clock clock;
    /**
     * Outstanding preview tokens mapped to their tickets. Entries are pruned on each preview and
     * all are dropped once a reset begins.
     */
    private final Map<String, Ticket> tickets = new HashMap<>();
    /**
     * A single thread, so only one execute() runs at a time; the working flag stops a second
     * submission from queuing behind it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            Thread.ofVirtual().name("agent-reset").factory());
    /**
     * True from submission until the task's finally block reacquires the lock.
     */
    private boolean working;
    /**
     * Set when schedule is called while a run is in progress, so the finishing run starts another
     * pass.
     */
    private boolean pendingRetry;
    private boolean closing;

    public AgentResetService(ResetBarrier barrier,
                             AgentResetFiles files,
                             CurrentUserProvider user,
                             PendingApprovalStore approvals,
                             ActiveAgentRunRegistry runs,
                             SubagentCatalog subagents,
                             List<ResetParticipant> participants,
                             Clock automationClock) {
        this.barrier = barrier;
        this.files = files;
        this.user = user;
        this.approvals = approvals;
        this.runs = runs;
        this.subagents = subagents;
        // Sorting by id makes the cleanup order and the scope-version string the same whatever
        // order Spring injects the beans in.
        this.participants = participants.stream()
                .sorted(Comparator.comparing(ResetParticipant::id)).toList();
        this.clock = automationClock;
    }

    public synchronized ResetDtos.Preview preview() {
        if (barrier.blocked()) {
            throw new ResetRequestException(409, "已有重置任务，请查看当前进度");
        }
        // Expired tickets are removed first. If 32 or more are still live, all of them are
        // discarded, so older unexpired tokens stop working.
        tickets.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= clock.millis());
        if (tickets.size() >= 32) {
            tickets.clear();
        }
        String token = UUID.randomUUID().toString();
        // Five minutes in millis: a clock at 1,000,000 gives an expiry of 1,300,000.
        long expiry = clock.millis() + 5 * 60_000L;
        String scope = scopeVersion();
        tickets.put(token, new Ticket(user.currentUserId(), barrier.state().generation(), expiry, scope));
        ArrayList<String> deletes = new ArrayList<>(List.of(
                "全部聊天、运行检查点和审批决定", "个人画像、提案、历史和长期记忆",
                "AgentScope 会话、任务、消息、计划和索引", "当前用户飞书旧正文和绑定",
                "聊天 Token 投影、AI 观察、建议、反馈、事实快照与生成结果"));
        // Participants add their own delete labels after the fixed local ones, in id order.
        participants.forEach(participant -> deletes.addAll(
                participant.additionalDeletes(user.currentUserId())));
        return new ResetDtos.Preview(token, expiry, scope, barrier.state().generation(),
                deletes, List.of("手记、资料、附件、待办、日程、财务和学习",
                "人工复盘目标、普通任务和已冻结报告副本", "模型与飞书凭据、桌面偏好、非聊天系统用量",
                "SQLite 业务库、项目引用、真实项目与 Git worktree"),
                "仅重置当前实际连接后端；归属不明的工作区会阻止清理。运行时使用过时需正常重启后端续做；远端目标按账本核对，未接入不代表远端已清理。已发送消息与系统备份无法撤回。");
    }

    public synchronized ResetDtos.Status confirm(ResetDtos.Confirm input) {
        if (input == null || !CONFIRMATION.equals(input.confirmationText())) {
            throw new ResetRequestException(400, "请输入“清除聊天与记忆”完成二次确认");
        }
        if (input.requestId() == null || !input.requestId().matches("[a-zA-Z0-9-]{1,80}")) {
            throw new ResetRequestException(400, "幂等请求 ID 无效");
        }
        // Checked before the idempotent-replay branch, so a repeated request after the
        // participants' scope changed gets 409 instead of the existing status.
        if (!scopeVersion().equals(input.scopeVersion())) {
            throw new ResetRequestException(409, "清理范围已变化，请重新预览");
        }
        ResetBarrier.State state = barrier.state();
        // Idempotent replay: the same requestId from the same owner returns the stored status even
        // after tickets were cleared or while the barrier is blocked.
        if (Objects.equals(input.requestId(), state.requestId())
                && Objects.equals(user.currentUserId(), state.owner())) {
            return current();
        }
        if (barrier.blocked()) {
            throw new ResetRequestException(409, "已有重置任务，请查看当前进度");
        }
        // A missing or null token misses the map and falls into the 410 branch.
        Ticket ticket = tickets.get(input.confirmationToken());
        if (ticket == null || ticket.expiresAt() <= clock.millis()) {
            throw new ResetRequestException(410, "预览确认凭证已失效，请重新预览");
        }
        // The ticket must belong to the caller and match the barrier's current generation, so a
        // reset that completed after the preview invalidates the token.
        if (!ticket.owner().equals(user.currentUserId())
                || ticket.generation() != state.generation()
                || !ticket.scope().equals(input.scopeVersion())) {
            throw new ResetRequestException(409, "用户或状态代次已变化，请重新预览");
        }
        // The barrier receives a fresh reset id alongside the client's requestId. Clearing the
        // tickets afterwards voids every other open preview.
        barrier.begin(UUID.randomUUID().toString(), input.requestId(), ticket.owner(), ticket.scope());
        tickets.clear();
        schedule();
        return current();
    }

    public synchronized ResetDtos.Status current() {
        ResetBarrier.State state = barrier.state();
        // Another user's reset is reported as not found rather than exposed.
        if (state.owner() != null && !state.owner().equals(user.currentUserId())) {
            throw new ResetRequestException(404, "未找到重置任务");
        }
        return new ResetDtos.Status(state.resetId(), state.revision(), state.generation(), state.status(),
                state.completedSteps(), state.message(), List.of("FAILED", "WAITING_RESTART", "WAITING_WRITERS").contains(state.status()),
                remoteStatus());
    }

    public synchronized ResetDtos.Status get(String resetId) {
        if (!Objects.equals(resetId, barrier.state().resetId())) {
            throw new ResetRequestException(404, "未找到重置任务");
        }
        return current();
    }

    public synchronized ResetDtos.Status retry(String resetId, ResetDtos.Retry input) {
        get(resetId);
        if (input == null || !input.confirmed()) {
            throw new ResetRequestException(400, "请确认继续原重置任务");
        }
        if (barrier.blocked()) {
            schedule();
        }
        return current();
    }

    @EventListener(ApplicationReadyEvent.class)
    public synchronized void recover() {
        if (barrier.blocked() && Objects.equals(user.currentUserId(), barrier.state().owner())) {
            schedule();
        }
    }

    /**
     * Callers hold the service lock. After close nothing is submitted, and a call during a run
     * only sets pendingRetry.
     */
    private void schedule() {
        if (closing) {
            return;
        }
        if (working) {
            pendingRetry = true;
            return;
        }
        // Progress is written before submission, so a status query right after confirm already
        // shows QUIESCING.
        barrier.progress("QUIESCING", "正在停止旧任务");
        working = true;
        worker.execute(() -> {
            try {
                execute();
            } finally {
                // The lock is retaken so that clearing working and the possible resubmission
                // cannot interleave with a concurrent schedule call.
                synchronized (AgentResetService.this) {
                    working = false;
                    if (pendingRetry) {
                        pendingRetry = false;
                        if (barrier.blocked()) {
                            schedule();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the worker thread without the service lock, so status queries can still be answered
     * during the 20-second wait.
     */
    private void execute() {
        String owner = barrier.state().owner();
        try {
            barrier.progress("QUIESCING", "正在停止旧任务");
            runs.cancelAll(owner);
            for (ResetParticipant participant : participants) {
                participant.stop(owner);
            }
            // If writers are still active after 20 seconds, the run stops with nothing deleted and
            // the status becomes retryable.
            if (!barrier.awaitIdle(Duration.ofSeconds(20))) {
                barrier.progress("WAITING_WRITERS", "旧任务尚未退出，未开始清理。请等待收尾后重试，必要时正常重启后端。");
                return;
            }
            // ResetOperationAspect.runtime sets this flag whenever the agent runtime or subagent
            // tasks were touched.
            if (barrier.runtimeUsed()) {
                barrier.progress("WAITING_RESTART", "SDK 或渠道运行时已使用，请正常重启当前后端；屏障已保存，启动后自动续做。尚未开始删除。");
                return;
            }
            // Recorded steps other than the two built-in ones must all be current participant ids.
            // For example, completed [a, personal-files] passes with participants [a, b] but
            // throws with [b].
            if (!participants.stream().map(ResetParticipant::id).toList()
                    .containsAll(barrier.state().completedSteps().stream()
                            .filter(step -> !List.of("personal-files", "memory-caches").contains(step))
                            .toList())) {
                throw new IllegalStateException("重置参与方发生变化");
            }
            // Every preflight runs before any clean, so a scope problem found here stops the run
            // before anything is deleted.
            files.preflight(owner);
            for (ResetParticipant participant : participants) {
                participant.preflight(owner);
            }
            for (ResetParticipant participant : participants) {
                // Steps recorded by an earlier attempt are skipped, which makes a resumed run
                // continue where it stopped.
                if (!barrier.state().completedSteps().contains(participant.id())) {
                    participant.clean(owner);
                    barrier.stepDone(participant.id());
                }
            }
            if (!barrier.state().completedSteps().contains("personal-files")) {
                files.clean(owner);
                barrier.stepDone("personal-files");
            }
            // These run again on every pass, and memory-caches is recorded each time, because they
            // are not guarded by a completed-step check.
            approvals.clearUser(owner);
            subagents.resetToBuiltins();
            barrier.stepDone("memory-caches");
            String remote = remoteStatus();
            // Any other aggregated status, such as PENDING or FAILED, turns the run into a FAILED
            // result after all local cleanup is done.
            if (!List.of("NOT_INTEGRATED", "NOT_REQUIRED", "COMPLETE").contains(remote)) {
                throw new IllegalStateException("远端清理尚未完成");
            }
            String explanation = switch (remote) {
                case "COMPLETE" -> "已登记远端目标及派生结果已核对清理";
                case "NOT_REQUIRED" -> "没有需要清理的远端写入目标";
                // Only NOT_INTEGRATED can reach this branch, given the check above.
                default -> "远端记忆尚未接入，未执行远端清理";
            };
            barrier.complete("本地聊天与记忆已清除，业务数据保留；" + explanation);
            // Resume runs after complete, so a participant that fails to resume is logged but does
            // not change the completed result.
            participants.forEach(participant -> {
                try {
                    participant.resume();
                } catch (RuntimeException exception) {
                    log.warn("重置后渠道恢复失败：participant={}", participant.id());
                }
            });
        } catch (Exception exception) {
            log.warn("Agent 重置未完成：errorType={}", exception.getClass().getSimpleName());
            // Only ResetScopeException messages reach the user; other errors get a generic hint
            // about links, locks and permissions.
            String message = exception instanceof ResetScopeException
                    ? exception.getMessage() : "请检查符号链接、文件锁和磁盘权限后重试。";
            try {
                barrier.progress("FAILED", "清理未完成，保护屏障仍有效。" + message);
            } catch (IllegalStateException persistenceFailure) {
                log.warn("重置失败状态暂不能持久化，继续保持进程内屏障");
            }
        }
    }

    @PreDestroy
    public synchronized void close() {
        closing = true;
        worker.shutdown();
    }

    private String scopeVersion() {
        // Builds "id:version" pairs joined by "|", e.g. "a:v1|b:v2". The name-based UUID of those
        // bytes changes whenever any participant's version, or the set of participants, changes.
        String extensions = participants.stream()
                .map(p -> p.id() + ":" + p.scopeVersion(user.currentUserId()))
                .collect(Collectors.joining("|"));
        return SCOPE + "-" + UUID.nameUUIDFromBytes(extensions.getBytes(StandardCharsets.UTF_8));
    }

    private String remoteStatus() {
        // Each participant reports its remote status for the current user and reset id.
        List<String> statuses = participants.stream()
                .map(p -> p.remoteStatus(user.currentUserId(), barrier.state().resetId())).toList();
        // A single value outside the known set makes the whole result UNKNOWN.
        if (statuses.stream().anyMatch(item -> !List.of("NOT_INTEGRATED", "NOT_REQUIRED",
                "COMPLETE", "FAILED", "UNKNOWN", "PROCESSING", "PENDING").contains(item))) {
            return "UNKNOWN";
        }
        // The first status present in this order wins: [COMPLETE, PENDING] yields PENDING. Only
        // all-NOT_INTEGRATED lists or an empty list fall through.
        for (String status : List.of("FAILED", "UNKNOWN", "PROCESSING", "PENDING", "COMPLETE", "NOT_REQUIRED")) {
            if (statuses.contains(status)) {
                return status;
            }
        }
        return "NOT_INTEGRATED";
    }

    /**
     * What a preview token is bound to; confirm compares all four fields.
     */
    private record Ticket(String owner, long generation, long expiresAt, String scope) {
    }
}
