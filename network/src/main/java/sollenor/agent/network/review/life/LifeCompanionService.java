/*
 * Keeps a per-owner companion state (four-part cognition, outreach rhythm and desktop notices) in
 * LifeCompanionStore and drives proactive greetings from it. Cognition is rebuilt by collecting
 * material and handing it to the synthesis service. This happens on demand, when a cooldown has
 * passed, or on a background worker after a user turn. Rhythm fields decide when the next outreach
 * is due; quiet hours, a daily cap and busy-hour deferral hold it back, and user activity newer
 * than the last outreach resets the unanswered count. Outreach text goes to the primary companion
 * session and a desktop notice, is optionally pushed to iOS, and goes out through the single
 * personal delivery channel when settings allow. Changes are made by loading the state, building
 * new records and saving them back; most mutators then publish a fresh view over SSE when a stream
 * service is wired.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.agent.AgentService;
import sollenor.agent.agents.memory.MemoryRecallPort;
import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.review.CompanionContextPort;
import sollenor.agent.agents.review.PersonalDeliveryPort;
import sollenor.agent.agents.review.UserTurnActivityListener;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.SessionKind;
import sollenor.agent.agents.session.dto.SessionStatus;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.network.push.IosPushModels;
import sollenor.agent.network.push.IosPushService;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.service.ReviewModelCatalog;
import sollenor.agent.network.review.service.ReviewPolicy;

import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 日常陪伴核心服务：认知四维沉淀、节奏调度与主动问候。
 */
@Slf4j
@Service
public class LifeCompanionService implements CompanionContextPort, UserTurnActivityListener {

    /** 后台认知重学习最小间隔。 */
    private static final Duration LEARN_COOLDOWN = Duration.ofHours(2);
    /** 对话后台增量认知最小间隔，低于此值跳过。 */
    private static final Duration TURN_RELEARN_COOLDOWN = Duration.ofMinutes(15);

    /**
     * Per-owner state holder for cognition, rhythm and notices; learnNow also uses this instance
     * as the monitor for its final re-read and save.
     */
    private final LifeCompanionStore store;
    /**
     * Supplies settings, the fallback latest-user-activity time and stored nudge records used to
     * decide mirroring.
     */
    private final LifeReviewRepository repository;
    /**
     * Persists settings and records consent; grants are always made against the revision that a
     * save returned.
     */
    private final LifeAuthorizationService authorization;
    /**
     * Sends the outbound nudge through the personal delivery channel.
     */
    private final LifeDeliveryService deliveries;
    /** 主会话目录；始终承接陪伴聊天/推送。 */
    private final SessionCatalogService sessions;
    /**
     * Only used when no AgentService is wired; see appendToSessionContext.
     */
    private final TranscriptService transcripts;
    /**
     * Single time source for every "now" in this class, so cooldowns, schedules and timestamps
     * stay consistent with each other.
     */
    private final Clock automationClock;
    /**
     * Gathers the material and data fingerprint that a learn pass feeds to synthesis.
     */
    private final LifeCompanionCollector collector;
    /**
     * Turns material into a new Cognition and composes the text of each outreach message.
     */
    private final LifeCompanionSynthesisService synthesis;
    /**
     * Optional; when null, enabling the companion throws and legacy ACTIVE settings are left
     * unhealed.
     */
    private final ReviewModelCatalog modelCatalog;
    /**
     * Optional; when null, subscribe throws and every publish step is silently skipped.
     */
    private final LifeCompanionStreamService streamService;
    /**
     * Optional; preferred path for writing proactive messages into a session.
     */
    private final AgentService agentService;
    /** 用户最近交互活动服务（可选装配）。 */
    private final LifeActivityService activity;
    /**
     * Optional; a null barrier is treated as never blocked and as always current.
     */
    private final ResetBarrier resetBarrier;
    /** 私人推送通道集合；空集合代表未连接任何通道。 */
    private final List<PersonalDeliveryPort> channels;

    /** iOS Push 服务（可选装配）；非空时陪伴主动触达一并推送。 */
    @Autowired(required = false)
    private IosPushService iosPushService;

    /**
     * 后台学习单线程执行器（daemon）：
     * <ul>
     * <li>{@link #onUserTurnRecorded} 触发后增量更新认知四维，避免阻塞对话热路径；</li>
     * <li>进程退出自动终止，不持有非守护线程。</li>
     * </ul>
     */
    private final ExecutorService learnExecutor = Executors.newSingleThreadExecutor(r -> {
        // Named thread so the background learn worker is identifiable in dumps and logs.
        Thread t = new Thread(r, "companion-learn-worker");
        // Daemon so a queued or running learn never keeps the JVM alive.
        t.setDaemon(true);
        return t;
    });

    /** 防抖：同一时刻只允许一个对话后台学习任务排队（CAS 置位，完成后 finally 重置）。 */
    private final AtomicBoolean learnScheduled = new AtomicBoolean(false);

    /**
     * Constructor injection; dependencies marked not required may arrive as null, and each use
     * site checks for that.
     */
    @Autowired
    public LifeCompanionService(LifeCompanionStore store,
            LifeReviewRepository repository,
            LifeAuthorizationService authorization,
            LifeDeliveryService deliveries,
            SessionCatalogService sessions,
            TranscriptService transcripts,
            Clock automationClock,
            LifeCompanionCollector collector,
            LifeCompanionSynthesisService synthesis,
            @Autowired(required = false) ReviewModelCatalog modelCatalog,
            @Autowired(required = false) LifeCompanionStreamService streamService,
            @Autowired(required = false) AgentService agentService,
            @Autowired(required = false) LifeActivityService activity,
            @Autowired(required = false) ResetBarrier resetBarrier,
            @Autowired(required = false) List<PersonalDeliveryPort> channels) {
        this.store = store;
        this.repository = repository;
        this.authorization = authorization;
        this.deliveries = deliveries;
        this.sessions = sessions;
        this.transcripts = transcripts;
        this.automationClock = automationClock;
        this.collector = collector;
        this.synthesis = synthesis;
        this.modelCatalog = modelCatalog;
        this.streamService = streamService;
        this.agentService = agentService;
        this.activity = activity;
        this.resetBarrier = resetBarrier;
        // Normalising a missing channel list to an empty one lets isFeishuAvailable and view call
        // size() and getFirst() without null checks.
        this.channels = channels == null ? List.of() : channels;
    }

    /** 订阅陪伴快照实时流（SSE）。 */
    public SseEmitter subscribe(String owner) {
        // Fails fast when no stream service is wired rather than returning an emitter that never
        // receives events.
        if (streamService == null) {
            throw new IllegalStateException("陪伴实时流服务未启用");
        }
        // The subscriber is seeded with a freshly built view so it sees current state before any
        // later publish.
        return streamService.subscribe(owner, view(owner));
    }

    /** 读取陪伴看板视图（含桌面通知与认知节奏）。 */
    public LifeCompanionModels.CompanionView view(String owner) {
        LifeCompanionModels.CompanionState state = store.load(owner);
        // Reading settings through the healer may persist settings as a side effect when a legacy
        // ACTIVE model placeholder is present.
        LifeReviewModels.Settings settings = healLegacyActiveModelIfNeeded(owner, repository.settings(owner));
        boolean feishuOk = isFeishuAvailable();
        // The label comes from the first channel only when exactly one available channel exists;
        // otherwise a fixed explanatory text is shown.
        String feishuLabel = feishuOk ? channels.getFirst().target().label() : "未连接飞书（仅桌面主对话与系统通知）";
        // Passing false asks for the desktop-side companion session, which the catalog may create
        // on first use.
        SessionSummaryDto primary = resolvePrimarySession(false);
        String activeModel = resolveActiveModelLabel(settings);
        // The board counts as enabled only when settings are enabled, proactive outreach is on and
        // the rhythm's own companion flag is set.
        boolean enabled = settings.enabled() && settings.proactive() && state.rhythm().companionEnabled();
        // Acknowledged notices stay in the stored state but are filtered out of the view.
        List<LifeCompanionModels.DesktopNotice> unacked = state.desktopNotices().stream()
                .filter(n -> !n.acknowledged()).toList();
        return new LifeCompanionModels.CompanionView(
                enabled,
                primary.id(),
                primary.title(),
                activeModel,
                feishuOk,
                feishuLabel,
                state.cognition(),
                state.rhythm(),
                unacked);
    }

    /** 用户面板保存四维认知。 */
    public LifeCompanionModels.CompanionView saveCognition(String owner,
            LifeCompanionModels.SaveCognitionRequest req) {
        // Only a null request is rejected; each null field inside it keeps the previous value.
        if (req == null) {
            throw new IllegalArgumentException("认知内容不能为空");
        }
        LifeCompanionModels.CompanionState state = store.load(owner);
        LifeCompanionModels.Cognition prev = state.cognition();
        // This time becomes the cognition's updatedAt, which also invalidates any recall fragment
        // handed out before the save.
        Instant now = automationClock.instant();
        // Field-by-field merge: a request carrying only busyStartHour 9 changes that hour and
        // keeps the other five fields from prev.
        LifeCompanionModels.Cognition updated = new LifeCompanionModels.Cognition(
                req.backgroundAndPreferences() != null ? req.backgroundAndPreferences()
                        : prev.backgroundAndPreferences(),
                req.routineAndBusyHours() != null ? req.routineAndBusyHours() : prev.routineAndBusyHours(),
                req.activeFocusAndBlockers() != null ? req.activeFocusAndBlockers() : prev.activeFocusAndBlockers(),
                req.pendingHooksAndCuriosities() != null ? req.pendingHooksAndCuriosities()
                        : prev.pendingHooksAndCuriosities(),
                req.busyStartHour() != null ? req.busyStartHour() : prev.busyStartHour(),
                req.busyEndHour() != null ? req.busyEndHour() : prev.busyEndHour(),
                now);
        // Rhythm and desktop notices are carried over unchanged; only cognition is replaced.
        store.save(owner, new LifeCompanionModels.CompanionState(updated, state.rhythm(), state.desktopNotices()));
        return publishAndReturn(owner);
    }

    /**
     * 启用陪伴：合并治理配置、授权并立即学习一次。
     */
    public LifeCompanionModels.CompanionView enableCompanion(String owner,
            LifeCompanionModels.EnableCompanionRequest req) {
        if (req == null) {
            throw new IllegalArgumentException("请求不能为空");
        }
        LifeReviewModels.Settings current = repository.settings(owner);
        // 飞书开关：未显式指定时沿用当前设置，且要求飞书已连接。
        boolean feishu = req.feishu() != null ? req.feishu() : (isFeishuAvailable() && current.feishu());
        // Resolves a concrete provider and model, falling back from the request to the current
        // settings and then to the first enabled model; throws when no catalog is wired.
        ReviewModels.ModelIdentity resolvedModel = resolveConcreteModel(req, current);
        // A blank or missing timezone keeps the current one; the chosen value is later parsed with
        // ZoneId.of, which throws on an invalid id.
        String tz = req.timezone() != null && !req.timezone().isBlank()
                ? req.timezone().strip()
                : current.timezone();
        // 复用 LifeReviewDtos.SaveSettings 落库。
        LifeReviewDtos.SaveSettings saveInput = new LifeReviewDtos.SaveSettings(
                current.revision(),
                req.enabled(),
                req.allSources(),
                resolvedModel.providerId(),
                resolvedModel.modelName(),
                tz,
                7,
                3,
                req.enabled(),
                feishu,
                req.enabled() && feishu ? 3 : 0,
                req.weatherAlertEnabled() != null ? req.weatherAlertEnabled() : req.enabled() && feishu && current.weatherSignalEnabled(),
                req.expenseAlertEnabled() != null ? req.expenseAlertEnabled() : req.enabled() && feishu && current.expenseSignalEnabled(),
                req.serverAlertEnabled() != null ? req.serverAlertEnabled() : req.enabled() && feishu && current.serverSignalEnabled(),
                req.serverProbeUrl() != null ? req.serverProbeUrl() : current.serverProbeUrl(),
                req.serverProbeName() != null ? req.serverProbeName() : current.serverProbeName(),
                req.mailAlertEnabled() != null ? req.mailAlertEnabled() : req.enabled() && feishu && current.mailSignalEnabled(),
                req.imapHost() != null ? req.imapHost() : current.imapHost(),
                req.imapPort() != null ? req.imapPort() : current.imapPort(),
                req.imapUsername() != null ? req.imapUsername() : current.imapUsername(),
                req.imapPassword() != null ? req.imapPassword() : "",
                req.mailSenderWhitelist() != null ? req.mailSenderWhitelist() : current.mailSenderWhitelist(),
                req.mailSubjectKeywords() != null ? req.mailSubjectKeywords() : current.mailSubjectKeywords());
        // Settings are saved first because the consent below must cite the revision this save
        // produced.
        LifeReviewDtos.SettingsView saved = authorization.save(owner, saveInput);
        if (req.enabled()) {
            // Consent is granted only when enabling; disabling leaves the existing grant untouched
            // here.
            authorization.grant(owner, new LifeReviewDtos.Consent(saved.revision(), LifeAuthorizationService.POLICY, true));
        }
        // 刷新节奏：按请求决定 companionEnabled；启用时沿用未过期的排期，否则重新安排下次触达。
        LifeCompanionModels.CompanionState state = store.load(owner);
        Instant now = automationClock.instant();
        // Example: enabled with nextReachAt tomorrow morning and now this afternoon keeps tomorrow
        // morning; a null or past value is recomputed with zero unanswered; disabling clears the
        // schedule to null.
        Instant nextReach = req.enabled()
                ? (state.rhythm().nextReachAt() != null && state.rhythm().nextReachAt().isAfter(now)
                        ? state.rhythm().nextReachAt()
                        : LifeCompanionRhythmPolicy.computeNextReachAt(
                                now, ZoneId.of(tz), state.cognition(), 0))
                : null;
        // The unanswered count is kept, busyDeferred is cleared and only the enabled flag and
        // schedule change.
        LifeCompanionModels.RhythmState rhythm = new LifeCompanionModels.RhythmState(
                req.enabled(),
                state.rhythm().unansweredCount(),
                false,
                state.rhythm().lastOutreachHook(),
                state.rhythm().lastLearnedAt(),
                state.rhythm().lastDataFingerprint(),
                state.rhythm().lastOutreachAt(),
                state.rhythm().lastUserActiveAt(),
                nextReach);
        store.save(owner, new LifeCompanionModels.CompanionState(state.cognition(), rhythm, state.desktopNotices()));
        // Enabling chains into learnNow, which also publishes, so the returned view already holds
        // the freshly learned cognition.
        if (req.enabled()) {
            return learnNow(owner);
        }
        return publishAndReturn(owner);
    }

    /** 立即学习一次即时认知（数据物证融合）。 */
    public LifeCompanionModels.CompanionView learnNow(String owner) {
        LifeCompanionModels.CompanionState state = store.load(owner);
        LifeReviewModels.Settings settings = repository.settings(owner);
        Instant now = automationClock.instant();
        // Throws if the stored timezone is not a valid zone id, before any collection happens.
        ZoneId zone = ZoneId.of(settings.timezone());
        // Collection and synthesis run outside the store lock, so other writers are not held back
        // during the slow model call.
        LifeCompanionCollector.CollectedMaterial material = collector.collect(owner, zone, now);
        LifeCompanionModels.Cognition learned = synthesis.synthesizeCognition(settings, state.cognition(), material, now);
        // The model call takes a while: the state is read again and saved under the store's lock,
        // so a tick, notice or user turn saved meanwhile is kept.
        synchronized (store) {
            state = store.load(owner);
            LifeCompanionModels.RhythmState prevRhythm = state.rhythm();
            // 回复感知：
            //  * 用户最近交互活动取活动服务结果，缺失时沿用 lastUserActiveAt；
            //  * 若用户活动晚于上一次主动触达，说明用户已回应，未回计数清零。
            Instant latestUserAt = resolveLatestUserActivity(owner, zone, now).orElse(prevRhythm.lastUserActiveAt());
            // Example: last outreach at 10:00 and user active at 10:30 gives 0; user last active
            // at 09:00 keeps the old count. A null on either side keeps the count.
            int unanswered = (latestUserAt != null && prevRhythm.lastOutreachAt() != null
                    && latestUserAt.isAfter(prevRhythm.lastOutreachAt()))
                            ? 0 : prevRhythm.unansweredCount();
            // The busy deferral flag is dropped only when the count has just become zero;
            // otherwise it is carried over.
            boolean busyDeferred = unanswered == 0 ? false : prevRhythm.busyDeferred();
            // 下次触达时间仅在启用且尚未排期时补算，否则沿用上次结果。
            Instant nextReach = prevRhythm.companionEnabled() && prevRhythm.nextReachAt() == null
                    ? LifeCompanionRhythmPolicy.computeNextReachAt(now, zone, learned, unanswered)
                    : prevRhythm.nextReachAt();
            LifeCompanionModels.RhythmState updatedRhythm = new LifeCompanionModels.RhythmState(
                    prevRhythm.companionEnabled(),
                    unanswered,
                    busyDeferred,
                    prevRhythm.lastOutreachHook(),
                    now,
                    material.fingerprint(),
                    prevRhythm.lastOutreachAt(),
                    latestUserAt,
                    nextReach);
            store.save(owner, new LifeCompanionModels.CompanionState(learned, updatedRhythm, state.desktopNotices()));
        }
        // Publishing happens after the lock is released, so the view is rebuilt from the saved
        // state.
        return publishAndReturn(owner);
    }

    /** 立即触发一次主动触达。 */
    public LifeCompanionModels.CompanionView reachOutNow(String owner, String reasonHint) {
        // A manual reach-out may first run a full learn if the cooldown passed; it ignores quiet
        // hours, the daily cap and the schedule that tick enforces.
        learnIfDue(owner);
        LifeCompanionModels.CompanionState state = store.load(owner);
        LifeReviewModels.Settings settings = repository.settings(owner);
        Instant now = automationClock.instant();
        ZoneId zone = ZoneId.of(settings.timezone());
        // A blank or missing hint falls back to the same hook selection tick uses; a given hint is
        // only stripped.
        String hook = (reasonHint == null || reasonHint.isBlank())
                ? selectHook(state.cognition(), state.rhythm(), now.atZone(zone))
                : reasonHint.strip();
        String message = synthesis.composeOutreachMessage(settings, state.cognition(), state.rhythm(), hook, now.atZone(zone));
        // Epoch milliseconds in the dedup key make every manual trigger its own key, so repeated
        // presses are not collapsed.
        deliverProactiveMessage(owner, settings, "COMPANION_OUTREACH", "manual:" + now.toEpochMilli(), message, now);
        // 用户回应后由后续 tick 的"用户活动 > lastOutreachAt"差分归零未回计数，这里只前推下次触达时间。
        LifeCompanionModels.CompanionState after = store.load(owner);
        // State is reloaded after delivery because delivery appended a desktop notice; the count
        // is incremented from this reloaded value, e.g. 1 becomes 2 and widens the next interval.
        int nextUnanswered = after.rhythm().unansweredCount() + 1;
        Instant nextReach = LifeCompanionRhythmPolicy.computeNextReachAt(now, zone, after.cognition(), nextUnanswered);
        // Records this outreach as the last one with its hook, clears busy deferral and keeps
        // learn metadata and last user activity.
        LifeCompanionModels.RhythmState updatedRhythm = new LifeCompanionModels.RhythmState(
                after.rhythm().companionEnabled(),
                nextUnanswered,
                false,
                hook,
                after.rhythm().lastLearnedAt(),
                after.rhythm().lastDataFingerprint(),
                now,
                after.rhythm().lastUserActiveAt(),
                nextReach);
        store.save(owner, new LifeCompanionModels.CompanionState(after.cognition(), updatedRhythm, after.desktopNotices()));
        return publishAndReturn(owner);
    }

    /** 自动化入口：按节奏尝试一次主动触达。 */
    public void tick(String owner) {
        // While a reset is in progress the tick does nothing at all, including reply detection and
        // learning.
        if (resetBarrier != null && resetBarrier.blocked()) {
            return;
        }
        LifeCompanionModels.CompanionState state = store.load(owner);
        LifeReviewModels.Settings settings = healLegacyActiveModelIfNeeded(owner, repository.settings(owner));
        // The same three gates as the board's enabled flag; any one off skips the tick.
        if (!settings.enabled() || !settings.proactive() || !state.rhythm().companionEnabled()) {
            return;
        }
        Instant now = automationClock.instant();
        ZoneId zone = ZoneId.of(settings.timezone());
        // Local time is taken once here; quiet hours, daily cap, busy hours and the dedup key all
        // use this value even if learning takes a while.
        ZonedDateTime local = now.atZone(zone);
        // 即使未到计划触达时间，也要优先吸收“用户刚回复消息”信号，避免未回计数长期滞后。
        Instant latestUser = resolveLatestUserActivity(owner, zone, now).orElse(state.rhythm().lastUserActiveAt());
        LifeCompanionModels.RhythmState rhythm = state.rhythm();
        // Only rewrites the rhythm when there is something to clear, e.g. two unanswered
        // outreaches and a user message after the last one give count 0 and a fresh schedule.
        if (latestUser != null
                && rhythm.lastOutreachAt() != null
                && latestUser.isAfter(rhythm.lastOutreachAt())
                && (rhythm.unansweredCount() > 0 || rhythm.busyDeferred())) {
            rhythm = new LifeCompanionModels.RhythmState(
                    rhythm.companionEnabled(),
                    0,
                    false,
                    rhythm.lastOutreachHook(),
                    rhythm.lastLearnedAt(),
                    rhythm.lastDataFingerprint(),
                    rhythm.lastOutreachAt(),
                    latestUser,
                    LifeCompanionRhythmPolicy.computeNextReachAt(now, zone, state.cognition(), 0));
            // The saved state is kept so the rest of the tick works on the cleared rhythm.
            state = store.save(owner, new LifeCompanionModels.CompanionState(state.cognition(), rhythm, state.desktopNotices()));
        }
        // 满足冷却时间则先重学习一次认知。
        learnIfDue(owner);
        // Reload after learnIfDue, which may have replaced cognition and, under its own lock, the
        // rhythm.
        state = store.load(owner);
        rhythm = state.rhythm();
        LifeCompanionModels.Cognition cog = state.cognition();
        // 夜间克制：静默时段不触达。
        if (LifeCompanionRhythmPolicy.isQuietHours(local)) {
            return;
        }
        // 计划触达时间未到 → 跳过（节奏的真正"守门"）。
        Instant dueAt = rhythm.nextReachAt();
        if (dueAt == null) {
            // 启用但没排期 → 补排期立即返回，下一 tick 再走主流程。
            Instant initial = LifeCompanionRhythmPolicy.computeNextReachAt(now, zone, cog, rhythm.unansweredCount());
            store.save(owner, new LifeCompanionModels.CompanionState(cog,
                    new LifeCompanionModels.RhythmState(rhythm.companionEnabled(),
                            rhythm.unansweredCount(), rhythm.busyDeferred(),
                            rhythm.lastOutreachHook(), rhythm.lastLearnedAt(),
                            rhythm.lastDataFingerprint(), rhythm.lastOutreachAt(), rhythm.lastUserActiveAt(),
                            initial), state.desktopNotices()));
            return;
        }
        // Before the scheduled time nothing is sent and nothing is saved.
        if (now.isBefore(dueAt)) {
            return;
        }
        // When today's outreach cap is reached the schedule moves to the next allowed morning and
        // the tick ends without sending.
        if (LifeCompanionRhythmPolicy.hasReachedDailyOutreachCap(rhythm, local)) {
            Instant nextMorning = LifeCompanionRhythmPolicy.nextAllowedMorning(local);
            store.save(owner, new LifeCompanionModels.CompanionState(cog,
                    new LifeCompanionModels.RhythmState(rhythm.companionEnabled(),
                            rhythm.unansweredCount(), rhythm.busyDeferred(),
                            rhythm.lastOutreachHook(), rhythm.lastLearnedAt(),
                            rhythm.lastDataFingerprint(), rhythm.lastOutreachAt(), rhythm.lastUserActiveAt(),
                            nextMorning), state.desktopNotices()));
            return;
        }
        // 忙时顺延：处于用户忙碌时段 + 存在待回复触达 → 顺延到忙时结束后。
        if (rhythm.unansweredCount() > 0
                && LifeCompanionRhythmPolicy.isWithinBusyHours(local.getHour(), cog.busyStartHour(), cog.busyEndHour())) {
            // The new due time is placed after the cognition's busy end hour; outreach is deferred
            // only when an earlier one is still unanswered.
            Instant deferredTo = LifeCompanionRhythmPolicy.deferAfterBusyHours(local, cog.busyEndHour());
            // busyDeferred is set to true with the count unchanged, so when the deferral ends
            // selectHook picks the gentle follow-up wording.
            LifeCompanionModels.RhythmState deferredRhythm = new LifeCompanionModels.RhythmState(
                    rhythm.companionEnabled(),
                    rhythm.unansweredCount(),
                    true,
                    rhythm.lastOutreachHook(),
                    rhythm.lastLearnedAt(),
                    rhythm.lastDataFingerprint(),
                    rhythm.lastOutreachAt(),
                    rhythm.lastUserActiveAt(),
                    deferredTo);
            store.save(owner, new LifeCompanionModels.CompanionState(cog, deferredRhythm, state.desktopNotices()));
            // Published here because the deferral changes what the board shows.
            publishSnapshot(owner);
            return;
        }
        // Hook and text use the local time captured at the start of this tick.
        String hook = selectHook(cog, rhythm, local);
        String text = synthesis.composeOutreachMessage(settings, cog, rhythm, hook, local);
        // Key is built from local date, local hour and a fingerprint of the hook, so the same hook
        // within one local hour maps to one key.
        String dedupKey = "companion:" + local.toLocalDate() + ":" + local.getHour() + ":" + ReviewPolicy.fingerprint(hook);
        deliverProactiveMessage(owner, settings, "COMPANION_OUTREACH", dedupKey, text, now);
        // Reloaded after delivery so the desktop notice it appended is carried into the final
        // save.
        LifeCompanionModels.CompanionState after = store.load(owner);
        // 本条触达后 unansweredCount + 1（如果用户回了消息，下次 tick 差分会清零）；
        // 同时重排下次触达时间。
        int nextUnanswered = rhythm.unansweredCount() + 1;
        // The increased count is passed in so each further unanswered outreach reschedules
        // according to the rhythm policy.
        Instant nextReach = LifeCompanionRhythmPolicy.computeNextReachAt(now, zone, cog, nextUnanswered);
        // Learn metadata comes from the reloaded state, while lastUserActiveAt takes the activity
        // time resolved at the start of this tick.
        LifeCompanionModels.RhythmState nextRhythm = new LifeCompanionModels.RhythmState(
                rhythm.companionEnabled(),
                nextUnanswered,
                false,
                hook,
                after.rhythm().lastLearnedAt(),
                after.rhythm().lastDataFingerprint(),
                now,
                latestUser,
                nextReach);
        store.save(owner, new LifeCompanionModels.CompanionState(after.cognition(), nextRhythm, after.desktopNotices()));
        // Publishes the board once the outreach and its new schedule are saved.
        publishSnapshot(owner);
    }

    /**
     * 旁路上下文使用的认知快照；陪伴未启用或认知为空时返回 {@code Optional.empty()}。
     * <p>不依赖 {@code query}，始终返回完整四维背景；片段在重置或认知更新后失效。</p>
     */
    public Optional<MemoryRecallPort.Fragment> recallCognition(String owner, String query) {
        // During a reset no cognition is offered to other contexts.
        if (resetBarrier != null && resetBarrier.blocked()) {
            return Optional.empty();
        }
        LifeCompanionModels.CompanionState state = store.load(owner);
        LifeReviewModels.Settings settings = repository.settings(owner);
        // Same three enable gates as the board; any one off yields no fragment.
        if (!settings.enabled() || !settings.proactive() || !state.rhythm().companionEnabled()) {
            return Optional.empty();
        }
        LifeCompanionModels.Cognition cog = state.cognition();
        // Empty cognition fields are left out, and a cognition with all four fields blank produces
        // an empty summary.
        String summary = formatCognitionSummary(cog);
        if (summary.isBlank()) {
            return Optional.empty();
        }
        // The reset generation is captured now so the fragment can tell later whether a reset
        // happened since; -1 is used when no barrier exists.
        long generation = resetBarrier == null ? -1L : resetBarrier.state().generation();
        // The cognition timestamp acts as a version; any later save of cognition changes it.
        Instant version = cog.updatedAt();
        return Optional.of(new MemoryRecallPort.Fragment(
                "主动陪伴四维认知",
                summary,
                () -> {
                    // The validity check re-reads state and settings each time it is evaluated, so
                    // it reflects changes made after the fragment was built.
                    LifeCompanionModels.CompanionState current = store.load(owner);
                    LifeReviewModels.Settings latest = repository.settings(owner);
                    return latest.enabled()
                            && latest.proactive()
                            && current.rhythm().companionEnabled()
                            && (resetBarrier == null || resetBarrier.isCurrent(generation))
                            && Objects.equals(version, current.cognition().updatedAt());
                }));
    }

    /** 用户对话后通知陪伴：重置未回计数并按需后台学习。 */
    public void onUserTurnRecorded(String ownerId, String sessionId, MemorySourceRegistry.Channel channel) {
        // Turns without a usable owner id are ignored.
        if (ownerId == null || ownerId.isBlank()) {
            return;
        }
        LifeCompanionModels.CompanionState state = store.load(ownerId);
        // Only the rhythm's own flag is checked here, not the stored settings.
        if (!state.rhythm().companionEnabled()) {
            return;
        }
        LifeReviewModels.Settings settings = repository.settings(ownerId);
        Instant now = automationClock.instant();
        ZoneId zone = ZoneId.of(settings.timezone());
        // 回复感知：用户每发一条新消息 → 清零连续未回计数、记录活跃时间并重算下次触达。
        Instant nextReach = LifeCompanionRhythmPolicy.computeNextReachAt(now, zone, state.cognition(), 0);
        // Clears the count and deferral and stamps now as the last user activity, which tick and
        // learnNow later compare with lastOutreachAt.
        LifeCompanionModels.RhythmState resetRhythm = new LifeCompanionModels.RhythmState(
                state.rhythm().companionEnabled(),
                0,
                false,
                state.rhythm().lastOutreachHook(),
                state.rhythm().lastLearnedAt(),
                state.rhythm().lastDataFingerprint(),
                state.rhythm().lastOutreachAt(),
                now,
                nextReach);
        store.save(ownerId, new LifeCompanionModels.CompanionState(state.cognition(), resetRhythm, state.desktopNotices()));
        // Pushes the reset rhythm to subscribers before any background learning starts.
        publishSnapshot(ownerId);
        // 后台增量学习（异步触发，不阻塞对话返回），受 TURN_RELEARN_COOLDOWN 节流。
        Instant lastLearned = state.rhythm().lastLearnedAt();
        // Uses the lastLearnedAt read before this save; e.g. learned at 10:00, a turn at 10:10
        // skips, a turn at 10:20 schedules a learn.
        boolean learnDue = lastLearned == null
                || Duration.between(lastLearned, now).compareTo(TURN_RELEARN_COOLDOWN) >= 0;
        // The CAS admits one task at a time; turns arriving while a learn is queued or running are
        // dropped, not queued for later.
        if (learnDue && learnScheduled.compareAndSet(false, true)) {
            // Runs on the single daemon worker so the caller's turn returns without waiting for
            // collection and synthesis.
            learnExecutor.submit(() -> {
                try {
                    // 任务执行时再校验一次 resetBarrier。
                    if (resetBarrier == null || !resetBarrier.blocked()) {
                        // The barrier is checked again inside the task because it may have become
                        // blocked between the turn and execution; the lease keeps a reset waiting
                        // until the learn has saved.
                        try (ResetBarrier.Lease ignored = resetBarrier == null ? null : resetBarrier.enter()) {
                            // learnNow re-reads state under the store lock, so the rhythm reset
                            // saved above is not overwritten.
                            learnNow(ownerId);
                        }
                    }
                } catch (RuntimeException e) {
                    // 认知学习失败不中断对话体验，也不重试；仅记 DEBUG。
                    log.debug("对话后增量认知学习跳过：{}", e.getClass().getSimpleName());
                } finally {
                    // Cleared in finally so a failed or skipped learn still lets the next eligible
                    // turn schedule one.
                    learnScheduled.set(false);
                }
            });
        }
    }

    /**
     * 外部主动消息写入主会话并追加桌面通知，可选推送 iOS。
     */
    public void syncExternalMessageToPrimarySession(String owner, String kind, String title, String content) {
        // Empty or blank content produces no session entry, notice or push.
        if (content == null || content.isBlank()) {
            return;
        }
        Instant now = automationClock.instant();
        // Content is rewritten into conversational wording before it is written anywhere, and the
        // same text feeds the session, notice and push.
        String naturalText = LifeCompanionSynthesisService.naturalizeTemplateText(content);
        // Uses the desktop-side companion session; the notice is linked to its id.
        SessionSummaryDto primary = resolvePrimarySession(false);
        appendToSessionContext(primary.id(), naturalText);
        store.appendDesktopNotice(owner, primary.id(), kind, title, naturalText, now);
        // External messages are pushed under the SIGNAL category, while greetings sent by
        // deliverProactiveMessage use COMPANION.
        if (iosPushService != null) {
            iosPushService.publishNotice(owner, IosPushModels.PushCategory.SIGNAL, kind, title, naturalText,
                    primary.id(), "chat");
        }
        publishSnapshot(owner);
    }

    /** 标记桌面通知已读。 */
    public void acknowledgeDesktopNotice(String owner, String noticeId) {
        // Publishes afterwards so subscribers drop the acknowledged notice from their unacked
        // list.
        store.acknowledgeDesktopNotice(owner, noticeId);
        publishSnapshot(owner);
    }

    /**
     * 将模板化主动消息改写为日常朋友口吻。
     */
    public static String naturalizeTemplateText(String raw) {
        // Static pass-through so callers can reach the rewrite without holding the synthesis
        // service.
        return LifeCompanionSynthesisService.naturalizeTemplateText(raw);
    }

    /** 生命周期销毁时回收后台学习线程。 */
    @PreDestroy
    public void shutdown() {
        // shutdownNow also interrupts a learn that is running and discards any queued one.
        learnExecutor.shutdownNow();
    }

    /**
     * Example: last learned 1h50m ago skips; 2h or more, or never learned, runs learnNow.
     */
    private void learnIfDue(String owner) {
        LifeCompanionModels.CompanionState state = store.load(owner);
        Instant now = automationClock.instant();
        if (state.rhythm().lastLearnedAt() == null
                || Duration.between(state.rhythm().lastLearnedAt(), now).compareTo(LEARN_COOLDOWN) >= 0) {
            learnNow(owner);
        }
    }

    /**
     * Writes the message to the desktop session, records a desktop notice, optionally pushes to
     * iOS, then tries the external channel. The later steps do not depend on earlier ones
     * succeeding, because session writes and channel sends catch their own runtime failures.
     */
    private void deliverProactiveMessage(String owner,
            LifeReviewModels.Settings settings,
            String kind,
            String dedupKey,
            String text,
            Instant now) {
        // Channel availability is read once, before any writes, and used for the send decision
        // below.
        boolean feishuOk = isFeishuAvailable();
        // 桌面主会话记录必写；无论通道是否可投递，桌面通知都能命中。
        SessionSummaryDto desktopSession = resolvePrimarySession(false);
        // A failed session write is only logged inside appendToSessionContext, so the notice below
        // is still recorded.
        appendToSessionContext(desktopSession.id(), text);
        store.appendDesktopNotice(owner, desktopSession.id(), kind, "Agent 主动问候", text, now);
        // 多端推送：装配了 iOS Push 时一并推送。
        if (iosPushService != null) {
            iosPushService.publishNotice(owner, IosPushModels.PushCategory.COMPANION, kind,
                    "Agent 主动问候", text, desktopSession.id(), "chat");
        }
        // 仅已连接飞书且设置允许时尝试外发；失败只降级记录。
        if (settings.enabled() && settings.proactive() && settings.feishu() && feishuOk) {
            try {
                // The dedup key passed here is the one later used to look up the nudge record.
                deliveries.sendNudge(settings, "IDLE_CHECKIN", dedupKey, text);
                // 飞书桌面两端上下文互通：飞书会话与桌面会话不同时，把文本镜像写到飞书会话，
                // 让飞书下一轮聊天的 transcript 里也可见这次主动问候。
                SessionSummaryDto feishuSession = resolvePrimarySession(true);
                // Mirrors only when the two sessions differ and the stored nudge for this key is
                // in SENT state, so a send that did not reach SENT is not copied into the channel
                // conversation.
                if (!feishuSession.id().equals(desktopSession.id()) && repository.findNudge(settings.owner(), "IDLE_CHECKIN", dedupKey)
                        .filter(nudge -> "SENT".equals(nudge.state())).isPresent()) {
                    appendToSessionContext(feishuSession.id(), text);
                }
            } catch (RuntimeException e) {
                // Only the exception class is logged; the desktop copy and notice are already in
                // place.
                log.warn("主动问候同步飞书降级：{}", e.getClass().getSimpleName());
            }
        }
    }

    /** 优先走 {@link AgentService} 写入会话；未装配时直接写转写并刷新会话。 */
    private void appendToSessionContext(String sessionId, String text) {
        // Failures are logged and swallowed so callers can continue with notices and pushes after
        // a failed write.
        try {
            if (agentService != null) {
                agentService.appendProactiveMessageToSession(sessionId, text);
            } else {
                // Without AgentService the transcript is appended directly and the session is
                // touched with the same text.
                transcripts.appendProactiveAssistantMessage(sessionId, text);
                sessions.touch(sessionId, text);
            }
        } catch (RuntimeException e) {
            log.warn("写入主动消息至对话上下文失败：sessionId={}", sessionId);
        }
    }

    private SessionSummaryDto resolvePrimarySession(boolean feishuChannel) {
        // The catalog resolves or creates the companion session for the requested side.
        SessionSummaryDto resolved = sessions.resolveOrCreateCompanionSession(feishuChannel);
        if (resolved != null) {
            return resolved;
        }
        // When the catalog returns null, a summary with a fixed id is built in memory so callers
        // always get a non-null id and title.
        return new SessionSummaryDto("companion-default", SessionKind.GENERAL, null,
                "日常陪伴", "", automationClock.instant(), automationClock.instant(), SessionStatus.ACTIVE);
    }

    /**
     * 仅当正好注入一个 {@link PersonalDeliveryPort} 且其可用时返回 true。
     */
    private boolean isFeishuAvailable() {
        // Two or more injected channels count as unavailable, as does an empty list.
        return channels.size() == 1 && channels.getFirst().target().available();
    }

    /** 旧配置兼容：将 ACTIVE 自动固化为系统已配置的具体模型。 */
    private LifeReviewModels.Settings healLegacyActiveModelIfNeeded(String owner, LifeReviewModels.Settings settings) {
        // Skipped when no catalog is wired or settings are disabled; the settings are returned as
        // read.
        if (modelCatalog == null || !settings.enabled()) {
            return settings;
        }
        // Healing triggers when either the provider or the model name is the ACTIVE placeholder,
        // compared case-insensitively.
        if (!"ACTIVE".equalsIgnoreCase(settings.providerId()) && !"ACTIVE".equalsIgnoreCase(settings.modelName())) {
            return settings;
        }
        try {
            ReviewModels.ModelIdentity resolved = modelCatalog.resolveFirstEnabled();
            // A grant present before the save is re-issued afterwards against the new revision.
            boolean hadGrant = settings.grantId() != null && !settings.grantId().isBlank();
            // The channel stays on only if it was on and is currently available.
            boolean feishu = settings.feishu() && isFeishuAvailable();
            // Copies settings with the resolved model; channel-dependent values are kept only
            // while proactive and channel are both on, otherwise idle days become 0 and alert
            // flags false. The password argument is passed as an empty string.
            LifeReviewDtos.SaveSettings saveInput = new LifeReviewDtos.SaveSettings(
                    settings.revision(),
                    settings.enabled(),
                    settings.sources(),
                    resolved.providerId(),
                    resolved.modelName(),
                    settings.timezone(),
                    settings.historyDays(),
                    settings.dailyLimit(),
                    settings.proactive(),
                    feishu,
                    settings.proactive() && feishu ? settings.idleCheckinDays() : 0,
                    settings.proactive() && feishu && settings.weatherSignalEnabled(),
                    settings.proactive() && feishu && settings.expenseSignalEnabled(),
                    settings.proactive() && feishu && settings.serverSignalEnabled(),
                    settings.serverProbeUrl(),
                    settings.serverProbeName(),
                    settings.proactive() && feishu && settings.mailSignalEnabled(),
                    settings.imapHost(),
                    settings.imapPort(),
                    settings.imapUsername(),
                    "",
                    settings.mailSenderWhitelist(),
                    settings.mailSubjectKeywords());
            LifeReviewDtos.SettingsView saved = authorization.save(owner, saveInput);
            if (hadGrant) {
                authorization.grant(owner, new LifeReviewDtos.Consent(saved.revision(), LifeAuthorizationService.POLICY, true));
            }
            // Re-reads so the caller sees the saved revision and model.
            return repository.settings(owner);
        } catch (RuntimeException ignored) {
            // Any runtime failure during healing returns the original settings unchanged.
            return settings;
        }
    }

    private ReviewModels.ModelIdentity resolveConcreteModel(LifeCompanionModels.EnableCompanionRequest req,
            LifeReviewModels.Settings current) {
        if (modelCatalog == null) {
            throw new IllegalArgumentException("模型目录服务不可用，请先配置模型连接");
        }
        // Null request fields are treated as empty strings before checking.
        String reqProvider = req.providerId() == null ? "" : req.providerId().strip();
        String reqModel = req.modelName() == null ? "" : req.modelName().strip();
        // The request's model is used only when both provider and model are non-blank and neither
        // is ACTIVE; resolve failures propagate to the caller.
        if (!reqProvider.isBlank()
                && !"ACTIVE".equalsIgnoreCase(reqProvider)
                && !reqModel.isBlank()
                && !"ACTIVE".equalsIgnoreCase(reqModel)) {
            return modelCatalog.resolve(reqProvider, reqModel);
        }
        // Next the current settings are tried under the same rule; a resolve failure there falls
        // through to the default.
        if (current.providerId() != null && !current.providerId().isBlank()
                && !"ACTIVE".equalsIgnoreCase(current.providerId())
                && current.modelName() != null && !current.modelName().isBlank()
                && !"ACTIVE".equalsIgnoreCase(current.modelName())) {
            try {
                return modelCatalog.resolve(current.providerId(), current.modelName());
            } catch (IllegalArgumentException ignored) {
                // 历史设置已脏，回落默认。
            }
        }
        // Last resort: the first enabled model in the catalog.
        return modelCatalog.resolveFirstEnabled();
    }

    private String resolveActiveModelLabel(LifeReviewModels.Settings settings) {
        // The catalog's name is preferred when both identifiers are present and resolvable.
        if (modelCatalog != null
                && settings.providerId() != null && !settings.providerId().isBlank()
                && settings.modelName() != null && !settings.modelName().isBlank()) {
            try {
                return modelCatalog.resolve(settings.providerId(), settings.modelName()).modelName();
            } catch (RuntimeException ignored) {
                // 回退到已保存模型名。
            }
        }
        // Falls back to the stored model name, or a fixed text when none is saved.
        return settings.modelName() == null || settings.modelName().isBlank() ? "未配置模型" : settings.modelName();
    }

    /**
     * 解析用户最近交互活动时间。
     * <p>优先走 {@link LifeActivityService}，服务未装配时退化到
     * {@link LifeReviewRepository#latestUserActivity}。</p>
     */
    private Optional<Instant> resolveLatestUserActivity(String owner, ZoneId zone, Instant now) {
        // The activity service takes zone and now into account; the repository fallback ignores
        // both.
        if (activity != null) {
            return activity.lastInteractionAt(owner, zone, now);
        }
        return repository.latestUserActivity(owner);
    }

    private String selectHook(LifeCompanionModels.Cognition cog,
            LifeCompanionModels.RhythmState rhythm,
            ZonedDateTime local) {
        // Any pending follow-up wins: with busyDeferred or an unanswered count, the hook is a
        // gentle follow-up built on pending hooks or a fixed line.
        if (rhythm.busyDeferred() || rhythm.unansweredCount() > 0) {
            return "忙完后的温和跟进："
                    + (cog.pendingHooksAndCuriosities().isBlank()
                            ? "白天看你在忙就没再打扰"
                            : cog.pendingHooksAndCuriosities());
        }
        // Otherwise priority runs pending hooks, then active focus, then a time-based greeting.
        if (!cog.pendingHooksAndCuriosities().isBlank()) {
            return cog.pendingHooksAndCuriosities();
        }
        if (!cog.activeFocusAndBlockers().isBlank()) {
            return cog.activeFocusAndBlockers();
        }
        // From local hour 20 onward an evening greeting is chosen; e.g. hour 21 with empty hooks
        // and focus picks it, hour 14 picks the generic greeting.
        if (local.getHour() >= 20) {
            return "晚间顺手问候今天过得怎么样";
        }
        return "日常朋友式简短问候与好奇提问";
    }

    /**
     * Builds the view once and both publishes and returns that same snapshot.
     */
    private LifeCompanionModels.CompanionView publishAndReturn(String owner) {
        LifeCompanionModels.CompanionView snapshot = view(owner);
        if (streamService != null) {
            streamService.publish(owner, snapshot);
        }
        return snapshot;
    }

    /**
     * For callers that return nothing; the view is only built when a stream service exists.
     */
    private void publishSnapshot(String owner) {
        if (streamService != null) {
            streamService.publish(owner, view(owner));
        }
    }

    /**
     * Each non-blank field becomes one labelled line joined by newlines; e.g. only routine and
     * focus filled yields two lines.
     */
    private static String formatCognitionSummary(LifeCompanionModels.Cognition c) {
        List<String> parts = new ArrayList<>();
        if (!c.backgroundAndPreferences().isBlank()) {
            parts.add("背景与偏好：" + c.backgroundAndPreferences());
        }
        if (!c.routineAndBusyHours().isBlank()) {
            parts.add("作息规律：" + c.routineAndBusyHours());
        }
        if (!c.activeFocusAndBlockers().isBlank()) {
            parts.add("近期主线：" + c.activeFocusAndBlockers());
        }
        if (!c.pendingHooksAndCuriosities().isBlank()) {
            parts.add("待跟进话头：" + c.pendingHooksAndCuriosities());
        }
        return String.join("\n", parts);
    }
}
