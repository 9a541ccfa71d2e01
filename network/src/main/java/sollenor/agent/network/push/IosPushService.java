/*
 * Keeps iOS push state in IosPushStore: device registrations, APNs credentials and a per-owner
 * notice inbox. Status snapshots go out to SSE subscribers through IosPushStreamService. Each call
 * that changes state reloads the store, writes, rebuilds the owner's status snapshot, publishes it
 * and returns that same snapshot. publishNotice stores a business notice with an initial APNs
 * status and, when it is PENDING, hands delivery to one background thread; sendTestNotice instead
 * sends on the caller's thread and returns a summary. An optional ResetBarrier stops new notices
 * while it is blocked and skips queued deliveries whose generation is no longer current.
 */
package sollenor.agent.network.push;

import sollenor.agent.agents.reset.ResetBarrier;

import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * iOS 主动推送总服务：设备登记、APNs 凭据、通知收件箱与 SSE 推送。
 */
@Slf4j
@Service
public class IosPushService {

    /**
     * No state is cached here: every method calls load() again, so each snapshot reflects the
     * store at call time.
     */
    private final IosPushStore store;
    private final ApnsClient apnsClient;
    private final IosPushStreamService streamService;
    private final Clock clock;

    /** 复位屏障：复位期间不产生新通知，并跳过待发的 APNs。 */
    private final ResetBarrier resetBarrier;

    /** 环境变量兜底 APNs 配置（持久化配置不完整时使用）。 */
    private final IosPushModels.ApnsConfig envFallbackApns;
    /**
     * One daemon thread runs APNs batches one at a time, in submission order, and does not keep
     * the JVM alive on exit.
     */
    private final ExecutorService apnsExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ios-push-apns");
        t.setDaemon(true);
        return t;
    });

    /**
     * The ResetBarrier is optional and may be null, and every use checks for null. By default the
     * environment APNs config is disabled, has empty IDs and uses the sandbox.
     */
    @Autowired
    public IosPushService(IosPushStore store,
                          ApnsClient apnsClient,
                          IosPushStreamService streamService,
                          Clock automationClock,
                          @Autowired(required = false) ResetBarrier resetBarrier,
                          @Value("${sollenor.push.apns.enabled:false}") boolean envEnabled,
                          @Value("${sollenor.push.apns.team-id:}") String envTeamId,
                          @Value("${sollenor.push.apns.key-id:}") String envKeyId,
                          @Value("${sollenor.push.apns.bundle-id:com.sollenor.recordagent}") String envBundleId,
                          @Value("${sollenor.push.apns.private-key:}") String envPrivateKey,
                          @Value("${sollenor.push.apns.sandbox:true}") boolean envSandbox) {
        this.store = store;
        this.apnsClient = apnsClient;
        this.streamService = streamService;
        // A null clock falls back to system UTC, so timestamps on notices and registrations are
        // always set.
        this.clock = automationClock == null ? Clock.systemUTC() : automationClock;
        this.resetBarrier = resetBarrier;
        // The environment config is built once here and only takes effect when effectiveApnsConfig
        // finds the stored config incomplete.
        this.envFallbackApns = new IosPushModels.ApnsConfig(
                envEnabled, envTeamId, envKeyId, envBundleId, envPrivateKey, envSandbox);
    }

    public SseEmitter subscribe(String ownerId) {
        // The current status becomes the first snapshot a new subscriber receives.
        return streamService.subscribe(ownerId, status(ownerId));
    }

    /**
     * 构造推送状态快照。
     *
     * @param ownerId 所属用户
     * @return 状态响应
     */
    public IosPushDtos.IosPushStatusResponse status(String ownerId) {
        IosPushModels.PushState state = store.load();
        // The effective config is reported, so the snapshot may show environment credentials even
        // when the stored ones are incomplete.
        IosPushModels.ApnsConfig apns = effectiveApnsConfig(state);
        List<IosPushModels.DeviceRegistration> ownerDevices = state.devices().stream()
                .filter(d -> d.ownerId().equals(ownerId))
                .toList();
        // Only unacknowledged notices count as pending.
        List<IosPushDtos.IosNoticeResponse> pending = state.notices().stream()
                .filter(n -> n.ownerId().equals(ownerId) && !n.acknowledged())
                .map(IosPushDtos.IosNoticeResponse::from)
                .toList();
        // The token count can be lower than the device count. For example, 3 registered devices
        // with 2 tokens report 3 devices and 2 tokens.
        int tokenCount = (int) ownerDevices.stream().filter(IosPushModels.DeviceRegistration::hasApnsToken).count();
        return new IosPushDtos.IosPushStatusResponse(
                apns.configured(),
                apns.enabled(),
                apns.sandbox(),
                apns.teamId(),
                apns.keyId(),
                apns.bundleId(),
                ownerDevices.size(),
                tokenCount,
                pending.size(),
                ownerDevices.stream().map(IosPushDtos.DeviceSummary::from).toList(),
                pending);
    }

    /**
     * 注册或更新设备登记。
     *
     * @param ownerId 所属用户
     * @param req     登记请求
     * @return 推送状态
     */
    public IosPushDtos.IosPushStatusResponse registerDevice(String ownerId, IosPushDtos.RegisterDeviceRequest req) {
        if (req == null || req.deviceId() == null || req.deviceId().isBlank()) {
            throw new IllegalArgumentException("设备标识不能为空");
        }
        // The value is stripped before the length check, so surrounding spaces neither count
        // toward the 128 limit nor get stored.
        String deviceId = req.deviceId().strip();
        if (deviceId.length() > 128) {
            throw new IllegalArgumentException("设备标识长度超限");
        }
        IosPushModels.PushState current = store.load();
        // A device is matched on owner and device ID together, so the same device ID under another
        // owner is a separate registration.
        IosPushModels.DeviceRegistration existing = current.devices().stream()
                .filter(d -> d.ownerId().equals(ownerId) && d.deviceId().equals(deviceId))
                .findFirst()
                .orElse(null);
        // A null request field means "keep what is stored". A request that only sets
        // signalPushEnabled=false keeps the token, environment and app version and changes only
        // that flag. New devices default to an empty token, SANDBOX and an empty app version.
        String resolvedToken = req.deviceToken() != null
                ? IosPushModels.DeviceRegistration.normalizeToken(req.deviceToken())
                : (existing == null ? "" : existing.deviceToken());
        IosPushModels.ApnsEnvironment env = req.environment() != null
                ? IosPushModels.ApnsEnvironment.parse(req.environment())
                : (existing == null ? IosPushModels.ApnsEnvironment.SANDBOX : existing.environment());
        String appVersion = req.appVersion() != null ? req.appVersion().strip()
                : (existing == null ? "" : existing.appVersion());
        // With no existing device the expression is true, so all three categories start enabled.
        boolean companionEnabled = req.companionPushEnabled() != null
                ? req.companionPushEnabled()
                : (existing == null || existing.companionPushEnabled());
        boolean signalEnabled = req.signalPushEnabled() != null
                ? req.signalPushEnabled()
                : (existing == null || existing.signalPushEnabled());
        boolean automationEnabled = req.automationPushEnabled() != null
                ? req.automationPushEnabled()
                : (existing == null || existing.automationPushEnabled());
        IosPushModels.DeviceRegistration registration = new IosPushModels.DeviceRegistration(
                ownerId,
                deviceId,
                resolvedToken,
                env,
                appVersion,
                companionEnabled,
                signalEnabled,
                automationEnabled,
                clock.instant());
        store.upsertDevice(registration);
        // The snapshot is built after the upsert so it already includes the new registration.
        IosPushDtos.IosPushStatusResponse snapshot = status(ownerId);
        streamService.publish(ownerId, snapshot);
        return snapshot;
    }

    /**
     * 移除设备登记。
     *
     * @param ownerId  所属用户
     * @param deviceId 设备标识
     * @return 推送状态
     */
    public IosPushDtos.IosPushStatusResponse removeDevice(String ownerId, String deviceId) {
        // A null or blank ID removes nothing, but a snapshot is still published and returned.
        if (deviceId != null && !deviceId.isBlank()) {
            store.removeDevice(ownerId, deviceId.strip());
        }
        IosPushDtos.IosPushStatusResponse snapshot = status(ownerId);
        streamService.publish(ownerId, snapshot);
        return snapshot;
    }

    /**
     * 保存服务端 APNs 凭据。
     *
     * @param ownerId 操作者（用于返回状态）
     * @param req     配置请求
     * @return 更新后的状态
     */
    public IosPushDtos.IosPushStatusResponse saveApnsConfig(String ownerId, IosPushDtos.SaveApnsConfigRequest req) {
        if (req == null) {
            throw new IllegalArgumentException("APNs 配置不能为空");
        }
        IosPushModels.PushState current = store.load();
        IosPushModels.ApnsConfig prev = current.apnsConfig();
        // A blank key keeps the previous one, so other fields can be changed without sending the
        // key again. The other fields treat only null as "keep", so an empty string replaces them.
        String nextPem = req.privateKeyPem() != null && !req.privateKeyPem().isBlank()
                ? req.privateKeyPem().strip()
                : prev.privateKeyPem();
        IosPushModels.ApnsConfig next = new IosPushModels.ApnsConfig(
                req.enabled() != null ? req.enabled() : prev.enabled(),
                req.teamId() != null ? req.teamId() : prev.teamId(),
                req.keyId() != null ? req.keyId() : prev.keyId(),
                req.bundleId() != null ? req.bundleId() : prev.bundleId(),
                nextPem,
                req.sandbox() != null ? req.sandbox() : prev.sandbox());
        // Only the stored config is checked here, not the environment fallback. Setting enabled to
        // false passes even when fields are incomplete.
        if (next.enabled() && !next.configured()) {
            throw new IllegalArgumentException("启用 APNs 推送前请先填全 Team ID、Key ID、Bundle ID 与 .p8 私钥");
        }
        // Devices and notices are read again under the store's lock, so one saved meanwhile is kept.
        synchronized (store) {
            IosPushModels.PushState latest = store.load();
            store.save(new IosPushModels.PushState(next, latest.devices(), latest.notices()));
        }
        IosPushDtos.IosPushStatusResponse snapshot = status(ownerId);
        streamService.publish(ownerId, snapshot);
        return snapshot;
    }

    /**
     * 列出下拉收件箱通知。
     *
     * @param ownerId             所属用户
     * @param includeAcknowledged 是否包含已确认项
     * @return 通知列表
     */
    public List<IosPushDtos.IosNoticeResponse> notices(String ownerId, boolean includeAcknowledged) {
        // When includeAcknowledged is false this returns the same list as the pending part of
        // status().
        return store.load().notices().stream()
                .filter(n -> n.ownerId().equals(ownerId))
                .filter(n -> includeAcknowledged || !n.acknowledged())
                .map(IosPushDtos.IosNoticeResponse::from)
                .toList();
    }

    /**
     * 确认通知。
     *
     * @param ownerId  所属用户
     * @param noticeId 通知 id
     * @return 推送状态
     */
    public IosPushDtos.IosPushStatusResponse acknowledgeNotice(String ownerId, String noticeId) {
        if (noticeId != null && !noticeId.isBlank()) {
            // The notice ID is stripped as device IDs are. A blank ID still leads to a published
            // snapshot.
            store.acknowledgeNotice(ownerId, noticeId.strip());
        }
        IosPushDtos.IosPushStatusResponse snapshot = status(ownerId);
        streamService.publish(ownerId, snapshot);
        return snapshot;
    }

    /**
     * 主动业务事件入口：写入通知并尝试 APNs。
     *
     * @param ownerId   所属用户
     * @param category  分类
     * @param kind      子类型
     * @param title     标题
     * @param body      正文
     * @param sessionId 会话 id
     * @param routeTarget 路由
     * @return 写入的通知快照
     */
    public IosPushModels.IosNotice publishNotice(String ownerId,
                                                 IosPushModels.PushCategory category,
                                                 String kind,
                                                 String title,
                                                 String body,
                                                 String sessionId,
                                                 String routeTarget) {
        // A missing owner or body returns null without storing anything; the title may be blank.
        if (ownerId == null || ownerId.isBlank() || body == null || body.isBlank()) {
            return null;
        }
        // 复位生效期间不产生新通知。
        if (resetBarrier != null && resetBarrier.blocked()) {
            return null;
        }
        // The generation is taken now so deliverApnsBatch can spot a reset between queuing and
        // sending. The value -1 is never checked, because there is no barrier in that case.
        long generation = resetBarrier == null ? -1L : resetBarrier.state().generation();
        IosPushModels.PushState state = store.load();
        List<IosPushModels.DeviceRegistration> ownerDevices = state.devices().stream()
                .filter(d -> d.ownerId().equals(ownerId))
                .toList();
        // 未登记设备时仍写入收件箱，供前台轮询拉取。
        if (!ownerDevices.isEmpty() && ownerDevices.stream().noneMatch(d -> d.allows(category))) {
            return null;
        }
        IosPushModels.ApnsConfig apns = effectiveApnsConfig(state);
        // Only devices that both allow the category and hold a token receive APNs.
        List<IosPushModels.DeviceRegistration> apnsTargets = ownerDevices.stream()
                .filter(d -> d.allows(category) && d.hasApnsToken())
                .toList();
        // APNs must be enabled and configured to send, or the status is NOT_CONFIGURED. If it is,
        // but no target has a token, the status is NO_DEVICE. Only PENDING leads to a send.
        String initialApnsStatus = apns.enabled() && apns.configured()
                ? (apnsTargets.isEmpty() ? "NO_DEVICE" : "PENDING")
                : "NOT_CONFIGURED";
        IosPushModels.IosNotice notice = new IosPushModels.IosNotice(
                UUID.randomUUID().toString(),
                ownerId,
                category,
                kind,
                title,
                body,
                sessionId,
                routeTarget,
                clock.instant(),
                false,
                initialApnsStatus);
        // The notice is appended before publishing, so subscribers see it in the pending list at
        // once.
        store.appendNotice(notice);
        streamService.publish(ownerId, status(ownerId));
        // APNs 异步发送，不阻塞请求线程。
        if ("PENDING".equals(initialApnsStatus)) {
            // The task captures the config and targets as they are now, so later config or device
            // changes do not affect this batch.
            apnsExecutor.submit(() -> {
                try {
                    deliverApnsBatch(ownerId, generation, apns, apnsTargets, notice);
                } catch (RuntimeException e) {
                    // Logged and marked FAILED instead of leaving the notice PENDING.
                    log.warn("APNs 批次发送失败：{}", e.getClass().getSimpleName());
                    // FAILED replaces PENDING here but no snapshot is published, unlike the normal
                    // path in executeApnsBatch.
                    store.updateNoticeApnsStatus(ownerId, notice.id(), "FAILED");
                }
            });
        }
        // The notice is returned with its initial status; later status changes exist only in the
        // store.
        return notice;
    }

    /**
     * 测试推送：立即写入并同步尝试 APNs，返回结果摘要。
     *
     * @param ownerId 所属用户
     * @param req     请求
     * @return 测试结果
     */
    public IosPushDtos.TestPushResponse sendTestNotice(String ownerId, IosPushDtos.TestPushRequest req) {
        IosPushModels.PushCategory category = parseCategory(req == null ? null : req.category());
        String title = req != null && req.title() != null && !req.title().isBlank()
                ? req.title().strip()
                : "RecordAgent 主动提醒测试";
        String body = req != null && req.body() != null && !req.body().isBlank()
                ? req.body().strip()
                : "这是一条主动推送测试消息，点击可直达对话。";
        IosPushModels.PushState state = store.load();
        IosPushModels.ApnsConfig apns = effectiveApnsConfig(state);
        // Unlike publishNotice, these targets ignore category settings: every owner device with a
        // token is included.
        List<IosPushModels.DeviceRegistration> targets = state.devices().stream()
                .filter(d -> d.ownerId().equals(ownerId) && d.hasApnsToken())
                .toList();
        IosPushModels.IosNotice notice = new IosPushModels.IosNotice(
                UUID.randomUUID().toString(),
                ownerId,
                category,
                "PUSH_TEST",
                title,
                body,
                "",
                category == IosPushModels.PushCategory.AUTOMATION ? "tasks" : "chat",
                clock.instant(),
                false,
                apns.enabled() && apns.configured()
                        ? (targets.isEmpty() ? "NO_DEVICE" : "PENDING")
                        : "NOT_CONFIGURED");
        store.appendNotice(notice);
        streamService.publish(ownerId, status(ownerId));
        int sent = 0;
        String summary;
        if (!apns.enabled() || !apns.configured()) {
            summary = "APNs 未在服务端启用或凭据未配置，已推送至前台 SSE 与回前台待拉队列";
        } else if (targets.isEmpty()) {
            summary = "尚无已登记 APNs Token 的设备，已推送至前台 SSE 与回前台待拉队列";
        } else {
            // The batch runs on the caller's thread and is not checked against the reset barrier.
            ApnsResultSummary result = executeApnsBatch(ownerId, apns, targets, notice);
            sent = result.sentCount();
            // Only the local copy is replaced, so the response shows the final status; the stored
            // status was already set by executeApnsBatch.
            notice = notice.withApnsStatus(result.status());
            summary = result.summary();
        }
        return new IosPushDtos.TestPushResponse(
                IosPushDtos.IosNoticeResponse.from(notice),
                targets.size(),
                sent,
                summary);
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts a running batch and discards queued ones; the notices of discarded tasks keep
        // the PENDING status.
        apnsExecutor.shutdownNow();
    }

    private void deliverApnsBatch(String ownerId,
                                  long expectedGeneration,
                                  IosPushModels.ApnsConfig apns,
                                  List<IosPushModels.DeviceRegistration> targets,
                                  IosPushModels.IosNotice notice) {
        // 发送前再查一次：复位生效期间跳过外发APNs（通知仍保留在历史中）。
        if (resetBarrier != null && (resetBarrier.blocked() || !resetBarrier.isCurrent(expectedGeneration))) {
            // The notice stays in the inbox; only its APNs status becomes SKIPPED.
            store.updateNoticeApnsStatus(ownerId, notice.id(), "SKIPPED");
            return;
        }
        executeApnsBatch(ownerId, apns, targets, notice);
    }

    /**
     * Sends to each target in order. The batch counts as SENT if any device succeeded: 1 success
     * out of 3 gives SENT with "1/3". Failures keep only the last failure summary, and a token
     * reported invalid is removed from the store so later target lists leave it out.
     */
    private ApnsResultSummary executeApnsBatch(String ownerId,
                                               IosPushModels.ApnsConfig apns,
                                               List<IosPushModels.DeviceRegistration> targets,
                                               IosPushModels.IosNotice notice) {
        int sent = 0;
        String lastFailure = "";
        for (IosPushModels.DeviceRegistration device : targets) {
            ApnsClient.DeliveryOutcome outcome = apnsClient.send(apns, device, notice);
            if (outcome.success()) {
                sent++;
            } else {
                lastFailure = outcome.summary();
                if (outcome.invalidToken()) {
                    store.removeInvalidToken(device.deviceToken());
                }
            }
        }
        String finalStatus = sent > 0 ? "SENT" : "FAILED";
        store.updateNoticeApnsStatus(ownerId, notice.id(), finalStatus);
        // The status is updated first, so the published snapshot shows the final result.
        streamService.publish(ownerId, status(ownerId));
        String summary = sent > 0
                ? "APNs 已发送至 " + sent + "/" + targets.size() + " 台设备"
                : "APNs 发送未成功：" + (lastFailure.isBlank() ? "UNKNOWN" : lastFailure);
        return new ApnsResultSummary(sent, finalStatus, summary);
    }

    /**
     * A complete stored config wins; otherwise a complete environment config is used. If neither
     * is complete, the stored config, or the defaults when nothing is stored, is returned so
     * status still reports its fields.
     */
    private IosPushModels.ApnsConfig effectiveApnsConfig(IosPushModels.PushState state) {
        IosPushModels.ApnsConfig stored = state.apnsConfig();
        if (stored != null && stored.configured()) {
            return stored;
        }
        if (envFallbackApns.configured()) {
            return envFallbackApns;
        }
        return stored == null ? IosPushModels.ApnsConfig.defaults() : stored;
    }

    /**
     * Matching is case-insensitive after stripping. A null, blank or unknown value falls back to
     * COMPANION instead of failing.
     */
    private static IosPushModels.PushCategory parseCategory(String raw) {
        if (raw == null || raw.isBlank()) {
            return IosPushModels.PushCategory.COMPANION;
        }
        try {
            return IosPushModels.PushCategory.valueOf(raw.strip().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return IosPushModels.PushCategory.COMPANION;
        }
    }

    /**
     * Carries the success count, final stored status and a readable summary back to
     * sendTestNotice.
     */
    private record ApnsResultSummary(int sentCount, String status, String summary) {
    }
}
