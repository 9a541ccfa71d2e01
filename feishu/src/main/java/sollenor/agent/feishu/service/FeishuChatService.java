/*
 * Turns private Feishu chat messages from allowed senders into agent runs, and also sends personal
 * deliveries to the owner. handle() filters each message and persists it as a task in a local task
 * store. Control commands and rejected messages are finished at once; other messages are queued.
 * dispatch() starts queued tasks on a bounded worker pool, one per conversation. execute() runs
 * the agent, and finish() stores its reply as pending parts that the delivery service pumps out. A
 * scheduled tick() drives heartbeats, stop handling and dispatch. open() recovers leftover tasks
 * and must come before use; close() releases the store only once work has ended.
 */
package sollenor.agent.feishu.service;

import sollenor.agent.agents.agent.AgentImageAttachment;
import sollenor.agent.agents.agent.AgentImages;
import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.model.ModelHolder;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.review.LifeReviewReplyPort;
import sollenor.agent.agents.review.PersonalDeliveryPort;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.SessionChannel;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.feishu.config.FeishuConfigData;

import com.lark.oapi.channel.model.NormalizedMessage;
import com.lark.oapi.channel.model.ResourceDescriptor;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Spring builds this bean only after the bean named feishuSessionMigration has been initialized.
 */
@Service
@DependsOn("feishuSessionMigration")
@Slf4j
@RequiredArgsConstructor
public class FeishuChatService implements AutoCloseable, PersonalDeliveryPort {

    private final FeishuAgentRunner runner;
    private final SessionCatalogService sessions;
    private final TranscriptService transcripts;
    private final ModelHolder modelHolder;
    private final CurrentUserProvider currentUser;
    /**
     * Field-injected; every use checks for null, and a blocked barrier pauses intake, ticks,
     * dispatch and personal sends.
     */
    @Autowired
    private ResetBarrier resetBarrier;
    @Autowired
    private AgentStorageProperties storageProperties;
    /**
     * Tasks handed to a worker, keyed by task id; filled by dispatch() and emptied in execute()'s
     * finally block, both under the monitor. Its keys drive heartbeats and the
     * one-run-per-conversation rule.
     */
    private final Map<String, Running> running = new LinkedHashMap<>();
    /**
     * Image file keys of accepted image tasks, keyed by task id. execute() takes the entry, and
     * finish() drops it so cleared or expired tasks leave nothing behind. It is a concurrent map
     * because execute() reads it outside the monitor.
     */
    private final Map<String, String> pendingImages = new ConcurrentHashMap<>();
    private FeishuMessageSender personalSender;
    @Autowired(required = false)
    private ObjectProvider<LifeReviewReplyPort> reviewReplies;

    private FeishuImageFetcher imageFetcher;
    private FeishuConfigData config;
    private FeishuTaskStore store;
    private FeishuDeliveryService delivery;
    private Clock clock;
    /**
     * Monotonic source used only for heartbeat timing, while clock supplies the wall-clock millis
     * that are persisted in the store.
     */
    private LongSupplier nanoTime;
    private ExecutorService workers;
    private ScheduledExecutorService scheduler;
    /**
     * Starts true so that the first open() passes requireClosed().
     */
    private volatile boolean closed = true;
    /**
     * Set by freeze() after a storage failure; blocks intake, ticks and dispatch until the channel
     * is closed and reopened.
     */
    private volatile boolean faulted;

    /**
     * Production entry point: uses the system UTC clock and System.nanoTime, and turns on
     * automatic ticks.
     */
    public synchronized void open(FeishuConfigData config, FeishuMessageSender sender,
                                  FeishuImageFetcher imageFetcher) throws IOException {
        requireClosed();
        // Gives each app id and current user pair its own store directory, keyed by a stable id.
        String namespace = FeishuTaskStore.stableId(config.appId() + ":" + currentUser.currentUserId());
        open(config, sender, imageFetcher, new FeishuTaskStore(
                storageProperties.getFeishuDirectory().resolve(namespace)), Clock.systemUTC(), System::nanoTime, true);
    }

    /**
     * Package-private so tests can inject the store, clocks and manual ticking. If recovery or
     * scheduling throws, the channel is closed again before the exception is rethrown, so no
     * half-open state remains.
     */
    synchronized void open(FeishuConfigData config, FeishuMessageSender sender,
                           FeishuImageFetcher imageFetcher, FeishuTaskStore store, Clock clock, LongSupplier nanoTime,
                           boolean automaticTicks) {
        requireClosed();
        this.personalSender = sender;
        this.config = config;
        this.store = store;
        this.clock = clock;
        this.nanoTime = nanoTime;
        this.imageFetcher = imageFetcher;
        this.delivery = new FeishuDeliveryService(store, sender, clock);
        // The pool size equals maxConcurrentRuns, the same cap dispatch() enforces on running.
        this.workers = Executors.newFixedThreadPool(config.maxConcurrentRuns(),
                Thread.ofVirtual().name("feishu-task-", 0).factory());
        // Cleared before recover() so that the catch block's close() actually runs; close()
        // returns early while closed is true.
        this.closed = false;
        faulted = false;
        try {
            recover();
            if (automaticTicks) {
                scheduler = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().name("feishu-tick").factory());
                // Starts immediately and runs 250 ms after each run ends. safeTick catches runtime
                // exceptions, since a scheduled task that throws gets no further runs.
                scheduler.scheduleWithFixedDelay(this::safeTick, 0, 250, TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException exception) {
            close();
            throw exception;
        }
    }

    /**
     * Silently drops messages that arrive while closed, faulted or reset-blocked. It also drops
     * non-p2p chats, senders outside the allow list, messages without ids, and messages whose
     * create time the store refuses.
     */
    public synchronized void handle(NormalizedMessage message) {
        if (closed || faulted || message == null || resetBarrier != null && resetBarrier.blocked()) {
            return;
        }
        if (!"p2p".equals(message.getChatType()) || !config.allowedSenderIds().contains(message.getSenderId())) {
            return;
        }
        if (message.getMessageId() == null || message.getChatId() == null) {
            return;
        }
        if (!store.acceptsMessageTime(message.getCreateTime())) {
            return;
        }
        // Each thread of a chat gets its own queue and session binding; a missing thread id counts
        // as an empty string.
        String conversation = FeishuTaskStore.stableId(config.appId() + ":" + currentUser.currentUserId() + ":"
                + message.getChatId() + ":" + Objects.toString(message.getThreadId(), "") + ":" + message.getSenderId());
        // The task id comes from the message id, so a redelivered message maps to the existing
        // task and the lookup below drops it.
        String taskId = FeishuTaskStore.stableId(config.appId() + ":" + currentUser.currentUserId() + ":"
                + message.getMessageId());
        // The run id also serves as the turn id, which recover() matches against transcript
        // messages.
        String runId = UUID.randomUUID().toString();
        FeishuTaskStore.Task task = FeishuTaskStore.Task.builder().id(taskId).conversation(conversation)
                .chatId(message.getChatId()).replyTo(message.getMessageId()).senderId(message.getSenderId())
                .runId(runId).turnId(runId).input(message.getContent()).state(FeishuTaskStore.Execution.QUEUED)
                .acceptedAt(clock.millis()).stage("待处理").build();
        try {
            if (store.task(taskId) != null) {
                return;
            }
            String text = message.getContent();
            boolean command = text != null && isCommand(text.strip());
            String imageKey = imageKey(message);
            String rejection = rejection(message, text, command, imageKey);
            // The image itself is attached only at execution, so the stored input becomes a fixed
            // prompt.
            if (imageKey != null) {
                task = task.toBuilder().input("用户发送了一张图片，请识别并回应图片内容。").build();
            }
            // Commands and rejections never queue. They are stored as SUCCEEDED, with the reply as
            // delivery parts. For example, "/stop" sent as text passes rejection(), because the
            // model check is skipped for commands, and goes to control(). The same text sent as a
            // post message gets the rejection reply instead.
            if (command || rejection != null) {
                task = task.toBuilder().state(FeishuTaskStore.Execution.SUCCEEDED).stage("控制反馈").build();
                int ahead = store.accept(task, config.maxQueuedPerSession(), clock.millis());
                // A negative result means the store declined the task, for example when the
                // per-session limit is reached; nothing is replied.
                if (ahead < 0) {
                    return;
                }
                finish(task.id(), FeishuTaskStore.Execution.SUCCEEDED, command && rejection == null
                        ? control(task, text.strip()) : rejection);
            } else {
                int ahead = store.accept(task, config.maxQueuedPerSession(), clock.millis());
                if (ahead < 0) {
                    return;
                }
                log.info("飞书消息已持久化受理：taskId={}, runId={}, ahead={}, inputLength={}", task.id(),
                        task.runId(), ahead, text.length());
                // dispatch() looks for this stage and sends a "started" notice only to tasks that
                // had to wait.
                if (ahead > 0) {
                    store.update(task.id(), current -> current.toBuilder().stage("等待执行").build());
                }
                if (imageKey != null) {
                    pendingImages.put(task.id(), imageKey);
                }
                String receipt = (ahead == 0 ? "已收到，正在处理…"
                        : "已收到，前面还有 " + ahead + " 条消息，请稍候。") + pendingDeliveryHint(task.conversation());
                String acceptedId = task.id();
                // The notice is given a condition that holds only while the accepted task is still
                // active.
                delivery.notice(task, "receipt", receipt,true, () -> active(acceptedId));
            }
            // Pumping and dispatching right away means a reply or run does not wait for the next
            // tick.
            delivery.pump();
            dispatch();
        } catch (RuntimeException exception) {
            // An unhealthy store freezes the channel and sends nothing; otherwise the sender gets
            // a rejection notice with an always-true condition.
            if (!store.healthy()) {
                freeze();
            }
            log.warn("飞书消息受理失败：taskId={}, errorType={}", taskId, exception.getClass().getSimpleName());
            if (store.healthy()) {
                delivery.notice(task, "rejected", "当前待处理消息较多或状态不可用，请稍后重试。", true, () -> true);
                delivery.pump();
            }
        }
    }

    /** 新消息被受理时提示还有待送达/待补发的回复，便于用户确认再继续。 */
    private String pendingDeliveryHint(String conversation) {
        // Picks the most recently accepted task in the conversation that has an UNKNOWN or FAILED
        // part. An UNKNOWN part wins and suggests /ack or /resend; FAILED alone suggests /retry.
        // Returns an empty string when no task qualifies.
        return store.snapshot().tasks().stream()
                .filter(task -> task.conversation().equals(conversation))
                .filter(task -> task.parts().stream().anyMatch(part -> part.status()
                        == FeishuTaskStore.Delivery.UNKNOWN
                        || part.status() == FeishuTaskStore.Delivery.FAILED))
                .max(Comparator.comparing(FeishuTaskStore.Task::acceptedAt))
                .map(task -> task.parts().stream().anyMatch(part -> part.status()
                        == FeishuTaskStore.Delivery.UNKNOWN)
                        ? "\n（此前有回复发送状态不确定，确认已收到可发送 /ack " + task.id()
                        + "，需要补发则发送 /resend " + task.id() + "）"
                        : "\n（此前有回复发送失败；可发送 /retry " + task.id() + " 补发）")
                .orElse("");
    }

    /**
     * The checks run in a fixed order and the first match wins; null means the message is
     * accepted. Image messages depend on an initialized model with vision support. Text must be
     * non-blank and at most 20000 characters, so 20001 fails. Only non-command text needs an
     * initialized model.
     */
    private String rejection(NormalizedMessage message, String text, boolean command, String imageKey) {
        if ("post".equalsIgnoreCase(message.getRawContentType())) {
            return "暂不支持图文混排消息，请将文字和图片分开发送（本条未提交给模型）";
        }
        if ("image".equalsIgnoreCase(message.getRawContentType()) && imageKey == null) {
            return "未取得图片资源，请重新发送图片";
        }
        if (imageKey != null) {
            if (!modelHolder.isInitialized()) {
                return "模型尚未配置，请先在桌面端完成模型初始化。";
            }
            return modelHolder.supportsVision() ? null :
                "当前模型没有标注图片识别能力，请先在桌面端「模型配置」里开启后再发送图片。";
        }
        if (!"text".equalsIgnoreCase(message.getRawContentType())) {
            return "目前只支持文本与图片消息。";
        }
        if (text == null || text.isBlank()) {
            return "消息内容不能为空。";
        }
        if (text.length() > 20_000) {
            return "消息内容不能超过 20000 个字符。";
        }
        return !command && !modelHolder.isInitialized() ? "模型尚未配置，请先在桌面端完成模型初始化。" : null;
    }

    /**
     * Returns the first resource typed image with a non-blank file key, or null for non-image
     * messages or when no resource matches.
     */
    private static String imageKey(NormalizedMessage message) {
        if (!"image".equalsIgnoreCase(message.getRawContentType())
                || message.getResources() == null || message.getResources().isEmpty()) {
            return null;
        }
        return message.getResources().stream().filter(resource -> resource.getFileKey() != null
                && !resource.getFileKey().isBlank()).filter(resource -> "image".equalsIgnoreCase(resource.getType()))
                .map(ResourceDescriptor::getFileKey).findFirst().orElse(null);
    }

    /**
     * The fingerprint is a stable id of the app id and the first allowed sender, or an empty
     * string when config is not ready. send() compares it, so deliveries addressed to another
     * configuration fail.
     */
    public synchronized Target target() {
        boolean known = config != null && config.isReady();
        boolean ready = known && !closed && !faulted;
        return new Target(ready, known ? FeishuTaskStore.stableId(config.appId() + ":"
                + config.allowedSenderIds().getFirst()) : "",
                ready ? "已配置的本人飞书私聊" : "本人飞书暂不可用或未连接");
    }

    /**
     * Takes a snapshot of the sender and recipient under the monitor, then sends outside it so
     * that network calls and sleeps do not hold the lock.
     */
    public Attempt send(String expected, String deliveryId, String text) {
        FeishuMessageSender sender;
        String recipient;
        boolean pauseBetweenSegments;
        synchronized (this) {
            Target target = target();
            if (!target.available() || !target.fingerprint().equals(expected)
                    || resetBarrier != null && resetBarrier.blocked()) {
                return new Attempt("FAILED", "");
            }
            sender = personalSender;
            recipient = config.allowedSenderIds().getFirst();
            // Only channels opened with automatic ticks pause between segments.
            pauseBetweenSegments = scheduler != null;
        }
        // Splits on blank lines and strips each piece, so "a\n\nb\n\n\nc" gives three segments.
        // Text that is all blank is sent once, unchanged.
        List<String> segments = text == null ? List.of() : Arrays.stream(text.split("\\n\\n+"))
                .map(String::strip).filter(segment -> !segment.isEmpty()).toList();
        if (segments.isEmpty()) {
            segments = List.of(text == null ? "" : text);
        }
        String lastMessageId = "";
        for (int index = 0; index < segments.size(); index++) {
            if (index > 0 && pauseBetweenSegments) {
                try {
                    Thread.sleep(350);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    // Segments before this one were sent, the rest were not.
                    return new Attempt("UNKNOWN", lastMessageId);
                }
            }
            // Later segments get ids derived from the delivery id and index, so a repeated send
            // reuses the same part ids.
            String partId = index == 0 ? deliveryId
                    : FeishuTaskStore.stableId(deliveryId + ":" + index);
            FeishuMessageSender.Attempt result = sender.sendToOwner(recipient, partId, segments.get(index));
            if (result.status() != FeishuMessageSender.Status.SENT) {
                // A FAILED first segment means nothing went out, so the result is FAILED. A
                // failure after at least one segment was sent, or an UNKNOWN status, makes the
                // outcome UNKNOWN.
                return new Attempt(result.status() == FeishuMessageSender.Status.UNKNOWN || index > 0
                        ? "UNKNOWN" : "FAILED", lastMessageId);
            }
            lastMessageId = result.messageId() == null ? "" : result.messageId();
        }
        return new Attempt("SENT", lastMessageId);
    }

    /**
     * Accepts /review, optionally followed by a 36-character id, with 1 to 1000 characters of
     * text, which may include newlines. Also accepts exactly /stop, /clear or /new, and /retry,
     * /resend or /ack followed by a 36-character id of lowercase hex and dashes.
     */
    private boolean isCommand(String text) {
        return text.matches("(?s)/review(?: [a-f0-9-]{36})? .{1,1000}")
                || Set.of("/stop", "/clear", "/new").contains(text)
                || text.matches("/(retry|resend|ack) [a-f0-9-]{36}");
    }

    private String control(FeishuTaskStore.Task command, String text) {
        if (text.startsWith("/review ")) {
            if (reviewReplies == null || reviewReplies.getIfUnique() == null) {
                return "当前后端不支持生活复盘补充，请到桌面查看。";
            }
            String rest = text.substring("/review ".length()).strip();
            // A refusal (no review yet, a wrong id, a version still generating) is the owner's answer.
            try {
                // With a leading id the reply targets that review; otherwise it targets "latest".
                if (rest.matches("(?s)[a-f0-9-]{36} .+")) {
                    String[] parts = rest.split(" ", 2);
                    return reviewReplies.getIfUnique().reply(currentUser.currentUserId(), parts[0],
                            command.id(), parts[1]);
                }
                return reviewReplies.getIfUnique().reply(currentUser.currentUserId(), "latest",
                        command.id(), rest);
            } catch (IllegalArgumentException refusal) {
                return refusal.getMessage();
            }
        }
        // Commands act only on other tasks in the same conversation, never on the command's own
        // task.
        List<FeishuTaskStore.Task> tasks = store.snapshot().tasks().stream()
                .filter(task -> task.conversation().equals(command.conversation()) && !task.id().equals(command.id()))
                .toList();
        if (text.equals("/stop")) {
            FeishuTaskStore.Task active = tasks.stream().filter(task -> task.state()
                            == FeishuTaskStore.Execution.RUNNING || task.state() == FeishuTaskStore.Execution.STOPPING)
                    .findFirst().orElse(null);
            if (active == null) {
                return "当前没有正在执行的任务。";
            }
            // Even without a running entry, the task is marked STOPPING and its notices are
            // discarded.
            Running execution = running.get(active.id());
            if (execution != null) {
                execution.control.stop("user");
            }
            store.update(active.id(), task -> task.toBuilder()
                    .state(FeishuTaskStore.Execution.STOPPING).build());
            delivery.discardNotices(active.id());
            return "正在停止当前任务；等待队列保留，如需清空请发送 /clear。";
        }
        // Only QUEUED tasks are cleared; each one is finished as CLEARED with its own reply.
        if (text.equals("/clear")) {
            int count = 0;
            for (FeishuTaskStore.Task task : tasks) {
                if (task.state() == FeishuTaskStore.Execution.QUEUED) {
                    finish(task.id(), FeishuTaskStore.Execution.CLEARED, "本条等待任务已清空，未执行。");
                    count++;
                }
            }
            return "已清空 " + count + " 条等待消息，正在执行的任务不受影响。";
        }
        // Refused while any task is active. Rebinding the conversation to a fresh session makes
        // resolveSession() use it for later messages.
        if (text.equals("/new")) {
            if (tasks.stream().anyMatch(task -> task.state().active())) {
                return "还有任务正在执行或排队，请先 /stop 和 /clear，再新建对话。";
            }
            String session = sessions.createFeishuSession().id();
            store.bind(command.conversation(), session);
            return "已建立新对话，之后的消息将使用新的上下文。";
        }
        // The task id is everything after the first space.
        String id = text.substring(text.indexOf(' ') + 1);
        FeishuTaskStore.Task target = store.task(id);
        // Tasks from other conversations are reported as not found.
        if (target == null || !target.conversation().equals(command.conversation())) {
            return "未找到属于当前聊天的任务。";
        }
        boolean unknown = target.parts().stream().anyMatch(part -> part.status() == FeishuTaskStore.Delivery.UNKNOWN);
        // /ack needs an UNKNOWN or FAILED part.
        if (text.startsWith("/ack")) {
            if (!unknown && target.parts().stream().noneMatch(part -> part.status() == FeishuTaskStore.Delivery.FAILED)) {
                return "该任务没有需要确认的待定投递。";
            }
            delivery.acknowledge(id);
            return "已确认该回复无需补发，该会话已恢复自动发送。";
        }
        // /retry refuses when a part may already have arrived and points to /resend. The flag
        // passed to retry() tells /resend apart from /retry.
        if (unknown && text.startsWith("/retry")) {
            return "该回复可能已经送达。补发可能重复；确认后请发送 /resend " + id;
        }
        if (target.parts().stream().noneMatch(part ->
                part.status() == FeishuTaskStore.Delivery.FAILED || part.status() == FeishuTaskStore.Delivery.UNKNOWN)) {
            return "该任务没有需要补发的失败回复。";
        }
        delivery.retry(id, text.startsWith("/resend"));
        return "已安排补发保存的回复，不会重新执行 Agent 或工具。";
    }

    private void safeTick() {
        try {
            tick();
        } catch (RuntimeException exception) {
            log.error("飞书后台调度失败：errorType={}", exception.getClass().getSimpleName());
            if (store != null && !store.healthy()) {
                freeze();
            }
        }
    }

    /**
     * Runs on the scheduler thread, or on direct calls when automatic ticks are off.
     */
    synchronized void tick() {
        if (closed || faulted || resetBarrier != null && resetBarrier.blocked()) {
            return;
        }
        long now = nanoTime.getAsLong();
        for (Map.Entry<String, Running> entry : running.entrySet()) {
            FeishuTaskStore.Task task = store.task(entry.getKey());
            Running execution = entry.getValue();
            // On the first tick after a stop request, a RUNNING task becomes STOPPING and gets a
            // stopping notice that holds only while it stays STOPPING. Stopping tasks skip
            // heartbeats.
            if (execution.control.stopping()) {
                if (task.state() == FeishuTaskStore.Execution.RUNNING) {
                    store.update(task.id(), current -> current.toBuilder()
                            .state(FeishuTaskStore.Execution.STOPPING).build());
                    delivery.discardNotices(task.id());
                    delivery.notice(task, "stopping",
                            "任务正在停止，尚未确认收尾完成。", true,
                            () -> store.task(task.id()).state() == FeishuTaskStore.Execution.STOPPING);
                }
                continue;
            }
            // Subtracting before comparing keeps the check correct if nanoTime overflows. With a
            // 60 s interval and a start at 0, the first heartbeat falls at 60 s. A tick at 150 s
            // reports 2 minutes.
            if (task.state() == FeishuTaskStore.Execution.RUNNING && now - execution.nextHeartbeat >= 0) {
                execution.nextHeartbeat = now + TimeUnit.SECONDS.toNanos(config.heartbeatSeconds());
                // Reports at least 1 minute, even before a full minute has passed.
                long minutes = Math.max(1, TimeUnit.NANOSECONDS.toMinutes(now - execution.started));
                store.update(task.id(), current -> current.toBuilder()
                        .nextHeartbeatAt(clock.millis() + config.heartbeatSeconds() * 1000L)
                        .stage(execution.control.stage()).build());
                delivery.notice(task, "heartbeat", "任务仍在处理中，已用时约 " + minutes + " 分钟；"
                        + execution.control.stage() + "，请稍候。", false,
                        () -> store.task(task.id()).state() == FeishuTaskStore.Execution.RUNNING
                                && !execution.control.stopping());
            }
        }
        dispatch();
        delivery.pump();
    }

    /**
     * Walks queued tasks in snapshot order, expiring stale ones and starting others while capacity
     * and conversation slots allow.
     */
    private void dispatch() {
        if (closed || faulted || resetBarrier != null && resetBarrier.blocked()) {
            return;
        }
        // Conversations that already have a run, so a second task from the same conversation
        // waits.
        Set<String> occupied = new HashSet<>();
        for (String id : running.keySet()) {
            occupied.add(store.task(id).conversation());
        }
        for (FeishuTaskStore.Task task : store.snapshot().tasks()) {
            if (task.state() != FeishuTaskStore.Execution.QUEUED) {
                continue;
            }
            // With a 300-second queue timeout, a task accepted 300000 ms ago or longer expires
            // instead of starting.
            if (clock.millis() - task.acceptedAt() >= config.queueTimeoutSeconds() * 1000L) {
                finish(task.id(), FeishuTaskStore.Execution.EXPIRED, "等待时间过长，本条尚未执行，请重新发送。");
                continue;
            }
            if (running.size() >= config.maxConcurrentRuns() || occupied.contains(task.conversation())) {
                continue;
            }
            try {
                String session = resolveSession(task.conversation());
                Running execution = new Running(new FeishuAgentRunner.Control(), nanoTime.getAsLong(),
                        config.heartbeatSeconds());
                store.update(task.id(), current -> current.toBuilder()
                        .state(FeishuTaskStore.Execution.RUNNING).sessionId(session).startedAt(clock.millis())
                        .nextHeartbeatAt(clock.millis() + config.heartbeatSeconds() * 1000L).build());
                running.put(task.id(), execution);
                occupied.add(task.conversation());
                if ("等待执行".equals(task.stage())) {
                    delivery.notice(task, "started", "已开始处理你的这条消息。", true, () -> active(task.id()));
                }
                // Reread so that the worker receives the persisted session id and RUNNING state.
                FeishuTaskStore.Task started = store.task(task.id());
                log.info("飞书任务开始：taskId={}, runId={}, queueMs={}", task.id(), task.runId(),
                        Math.max(0, clock.millis() - task.acceptedAt()));
                workers.execute(() -> execute(started, execution));
            } catch (RuntimeException exception) {
                // A failed start undoes the running entry and finishes the task as FAILED, so it
                // is not retried on every tick.
                running.remove(task.id());
                log.warn("飞书任务启动失败：taskId={}, errorType={}", task.id(), exception.getClass().getSimpleName());
                finish(task.id(), FeishuTaskStore.Execution.FAILED, "任务未能启动，请检查桌面端会话状态后重试。");
            }
        }
    }

    /**
     * Reuses the bound session if it is active and belongs to the Feishu channel; an
     * IllegalArgumentException from requireActive counts as expired. Otherwise it binds the first
     * active Feishu session listed, and if there is none it creates one.
     */
    private String resolveSession(String conversation) {
        String existing = store.snapshot().bindings().get(conversation);
        if (existing != null) {
            try {
                sessions.requireActive(existing);
                if (sessions.getChannel(existing) == SessionChannel.FEISHU) {
                    return existing;
                }
                log.warn("飞书绑定指向其他渠道，将建立独立会话");
            } catch (IllegalArgumentException exception) {
                log.info("飞书绑定会话已失效，将建立新会话");
            }
        }
        List<SessionSummaryDto> feishuSessions = sessions.listActive(SessionChannel.FEISHU);
        if (feishuSessions != null && !feishuSessions.isEmpty()) {
            SessionSummaryDto latest = feishuSessions.getFirst();
            store.bind(conversation, latest.id());
            return latest.id();
        }
        String created = sessions.createFeishuSession().id();
        store.bind(conversation, created);
        return created;
    }

    /**
     * Runs on a worker thread; the agent call blocks without holding the monitor.
     */
    private void execute(FeishuTaskStore.Task task, Running execution) {
        try {
            List<AgentImageAttachment> images = List.of();
            // Removing the key means the image is taken at most once.
            String imageKey = pendingImages.remove(task.id());
            if (imageKey != null) {
                // Vision support is checked again, because the model may change between acceptance
                // and execution.
                if (!modelHolder.supportsVision()) {
                    finish(task.id(), FeishuTaskStore.Execution.FAILED, "当前模型未标注图片识别能力，请切换到视觉模型后重发图片");
                    return;
                }
                try {
                    byte[] data = imageFetcher.fetch(task.replyTo(), imageKey);
                    images = List.of(AgentImages.parse(data));
                    log.info("飞书图片已读取：taskId={}, mediaType={}, bytes={}", task.id(),
                            images.getFirst().mediaType(), data.length);
                } catch (RuntimeException exception) {
                    log.warn("飞书图片读取失败：taskId={}, errorType={}", task.id(), exception.getClass().getSimpleName());
                    finish(task.id(), FeishuTaskStore.Execution.FAILED,
                            "图片读取失败：仅支持 10 MiB 以内的 PNG、JPEG、WebP 或 GIF，请调整后重新发送。");
                    return;
                }
            }
            FeishuAgentRunner.Reply reply = runner.run(task.sessionId(), task.runId(), task.turnId(),
                    task.input(), images, Duration.ofSeconds(config.executionTimeoutSeconds()), execution.control);
            synchronized (this) {
                // Without a result, the stop reason decides: user means CANCELLED, shutdown means
                // INTERRUPTED, and anything else means FAILED. A cancelled result with a timeout
                // reason becomes TIMED_OUT.
                FeishuTaskStore.Execution state = reply.result() == null
                        ? ("user".equals(reply.stopReason()) ? FeishuTaskStore.Execution.CANCELLED
                        : "shutdown".equals(reply.stopReason()) ? FeishuTaskStore.Execution.INTERRUPTED
                        : FeishuTaskStore.Execution.FAILED)
                        : switch (reply.result().status()) {
                            case COMPLETED -> FeishuTaskStore.Execution.SUCCEEDED;
                            case FAILED -> FeishuTaskStore.Execution.FAILED;
                            case CANCELLED -> "timeout".equals(reply.stopReason())
                                    ? FeishuTaskStore.Execution.TIMED_OUT : FeishuTaskStore.Execution.CANCELLED;
                        };
                finish(task.id(), state, reply.text());
            }
        } catch (RuntimeException exception) {
            // A failure while recording the outcome freezes the channel rather than leaving the
            // task half-written.
            log.error("飞书任务收尾失败：taskId={}, errorType={}", task.id(), exception.getClass().getSimpleName());
            freeze();
        } finally {
            // Always frees the run slot, then starts the next queued task unless the channel is
            // closed, faulted or reset-blocked.
            synchronized (this) {
                running.remove(task.id());
                if (!closed && !faulted && (resetBarrier == null || !resetBarrier.blocked())) {
                    dispatch();
                    delivery.pump();
                }
            }
        }
    }

    /**
     * Part ids are stable ids of the task id and chunk index. Input is cleared once the task
     * reaches its final state, and pending notices are discarded so they cannot follow the result.
     */
    private void finish(String taskId, FeishuTaskStore.Execution state, String text) {
        pendingImages.remove(taskId);
        List<String> chunks = FeishuTextChunks.split(text);
        List<FeishuTaskStore.Part> parts = new ArrayList<>();
        for (int index = 0; index < chunks.size(); index++) {
            parts.add(FeishuTaskStore.Part.builder().id(FeishuTaskStore.stableId(taskId + ":part:" + index))
                    .text(chunks.get(index)).status(FeishuTaskStore.Delivery.PENDING).build());
        }
        store.update(taskId, task -> task.toBuilder().state(state).input(null)
                .finishedAt(clock.millis()).parts(parts).build());
        delivery.discardNotices(taskId);
        log.info("飞书任务已保存终态：taskId={}, state={}, outputLength={}, parts={}",
                taskId, state, text == null ? 0 : text.length(), parts.size());
    }

    private boolean active(String id) {
        FeishuTaskStore.Task task = store.task(id);
        return task != null && task.state().active();
    }

    /**
     * Active tasks left by an earlier process are never rerun. If the task's turn has a completed
     * assistant transcript message, that message becomes a SUCCEEDED result; otherwise the task is
     * finished as INTERRUPTED.
     */
    private void recover() {
        for (FeishuTaskStore.Task task : store.snapshot().tasks()) {
            if (task.state().active()) {
                TranscriptMessageDto saved = task.sessionId() == null ? null
                        : transcripts.list(task.sessionId()).stream()
                        .filter(message -> task.turnId().equals(message.turnId()))
                        .filter(message -> message.role() == TranscriptMessageDto.MessageRole.ASSISTANT)
                        .findFirst().orElse(null);
                if (saved != null && saved.status() == TranscriptMessageDto.MessageStatus.COMPLETED) {
                    finish(task.id(), FeishuTaskStore.Execution.SUCCEEDED, saved.content());
                } else {
                    finish(task.id(), FeishuTaskStore.Execution.INTERRUPTED,
                            "服务已重启，本条任务已中断且不会自动重新执行。请检查实际结果后决定是否重新发起。");
                }
            } else if (task.parts().stream().anyMatch(part -> part.status() == FeishuTaskStore.Delivery.SENDING)) {
                // Parts caught mid-send become UNKNOWN, with a restart error code, so that only
                // /ack or /resend settles them.
                store.update(task.id(), current -> current.toBuilder()
                        .parts(current.parts().stream().map(part -> part.status() == FeishuTaskStore.Delivery.SENDING
                                ? part.toBuilder().status(FeishuTaskStore.Delivery.UNKNOWN)
                                .errorCode("restart_during_send").build() : part).toList()).build());
                delivery.notice(task, "recovery", "服务曾在发送回复时中断，发送状态不确定，完整结果已保留。"
                        + "补发可能重复；确认后请发送 /resend " + task.id(), true, () -> true);
            }
        }
    }

    /**
     * Also refuses while a previous worker pool or delivery service has not terminated.
     */
    private void requireClosed() {
        if (!closed || workers != null && !workers.isTerminated() || delivery != null && !delivery.terminated()) {
            throw new IllegalStateException("飞书渠道仍在运行或收尾，禁止并行启动");
        }
    }

    /**
     * Runs at most once per open. It stops runs with a storage_failure reason but leaves the pools
     * running, so close() can still shut them down.
     */
    private synchronized void freeze() {
        if (faulted) {
            return;
        }
        faulted = true;
        running.values().forEach(execution -> execution.control.stop("storage_failure"));
        log.error("飞书渠道已停止受理及投递，请修复本地状态后重启");
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            // Set first so that execute()'s finally block stops dispatching new work.
            closed = true;
            if (scheduler != null) {
                scheduler.shutdownNow();
            }
            running.values().forEach(execution -> execution.control.stop("shutdown"));
            workers.shutdown();
        }
        // The wait happens outside the monitor, because execute()'s finally block needs the
        // monitor to finish.
        try {
            if (!workers.awaitTermination(15, TimeUnit.SECONDS)) {
                workers.shutdownNow();
            }
        } catch (InterruptedException exception) {
            workers.shutdownNow();
            Thread.currentThread().interrupt();
        }
        delivery.close();
        // The store is closed only after workers and delivery have terminated. Otherwise the
        // exclusive lock stays held, and requireClosed() blocks a new open.
        if (workers.isTerminated() && delivery.terminated()) {
            try {
                store.close();
            } catch (IOException exception) {
                log.warn("飞书账本锁释放失败");
            }
        } else {
            log.error("仍有任务或发送未确认结束，保留渠道独占锁直到进程退出，禁止并行启动");
        }
    }

    /**
     * Per-run timing state. nextHeartbeat is changed only by tick() under the monitor.
     */
    private static final class Running {
        final FeishuAgentRunner.Control control;
        final long started;
        long nextHeartbeat;

        Running(FeishuAgentRunner.Control control, long started, int intervalSeconds) {
            this.control = control;
            this.started = started;
            // The first heartbeat falls one interval after the start.
            this.nextHeartbeat = started + TimeUnit.SECONDS.toNanos(intervalSeconds);
        }
    }
}
