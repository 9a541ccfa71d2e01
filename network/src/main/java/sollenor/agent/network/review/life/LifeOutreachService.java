package sollenor.agent.network.review.life;

import sollenor.agent.network.push.IosPushModels;
import sollenor.agent.network.push.IosPushService;
import sollenor.agent.network.review.service.ReviewPolicy;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LifeOutreachService {
    private static final String IDLE_CHECKIN_TEXT =
        "好几天没见你来记录或聊近况了，顺手问候一声。最近如果比较忙不用特意回复，有空随时来聊。";
    private final LifeReviewRepository repository;
    private final LifeAuthorizationService authorization;
    private final LifeDeliveryService deliveries;
    private final Clock automationClock;
    private final LifeActivityService activity;
    private final LifeSignalMonitorService signals;
    @Autowired(required = false)
    private LifeCompanionService companion;
    @Autowired(required = false)
    private IosPushService iosPushService;
    public LifeOutreachService(
        LifeReviewRepository repository,
        LifeAuthorizationService authorization,
        LifeDeliveryService deliveries,
        Clock automationClock
    ) {
        this(repository, authorization, deliveries, automationClock, null, null);
    }
    public LifeOutreachService(
        LifeReviewRepository repository,
        LifeAuthorizationService authorization,
        LifeDeliveryService deliveries,
        Clock automationClock,
        LifeActivityService activity
    ) {
        this(repository, authorization, deliveries, automationClock, activity, null);
    }
    @Autowired
    public LifeOutreachService(
        LifeReviewRepository repository,
        LifeAuthorizationService authorization,
        LifeDeliveryService deliveries,
        Clock automationClock,
        @Autowired(required = false) LifeActivityService activity,
        @Autowired(required = false) LifeSignalMonitorService signals
    ) {
        this.repository = repository;
        this.authorization = authorization;
        this.deliveries = deliveries;
        this.automationClock = automationClock;
        this.activity = activity;
        this.signals = signals;
    }
    public List<LifeReviewDtos.CandidateView> candidates(String owner) {
        return repository.candidates(owner).stream().map(c -> new LifeReviewDtos.CandidateView(
            c.id(), c.topic(), c.sourceId(), c.contentId(), c.state(), due(c), c.expiresAt(), c.feedback(), c.eventKind()
        )).toList();
    }
    public LifeReviewDtos.HabitView habit(String owner) {
        return repository.habit(owner).map(h -> new LifeReviewDtos.HabitView(
            h.revision(),
            h.availableHour(),
            h.source(),
            h.uncertainty(),
            h.observedAt(),
            h.expiresAt(),
            h.active()
        )).orElse(null);
    }
    public LifeReviewDtos.HabitSuggestionView habitSuggestion(String owner) {
        var settings = repository.settings(owner);
        if (activity == null) {
            return new LifeReviewDtos.HabitSuggestionView(
                false,
                null,
                0,
                0,
                14,
                Collections.nCopies(24, 0),
                "互动时间统计未启用"
            );
        }
        return activity.suggestHabit(owner, settings.timezone(), automationClock.instant());
    }
    public List<LifeReviewDtos.NudgeView> nudges(String owner) {
        return repository.nudges(owner).stream().map(n -> new LifeReviewDtos.NudgeView(
            n.id(), n.kind(), n.text(), n.state(), n.createdAt(), n.sentAt(), n.feedback()
        )).toList();
    }
    @Transactional
    public void nudgeFeedback(String owner, String id, LifeReviewDtos.NudgeFeedback input) {
        if (input == null || !Set.of("HELPFUL", "NOT_NEEDED").contains(input.decision())) {
            throw new IllegalArgumentException("反馈无效");
        }
        repository.nudgeFeedback(owner, id, input.decision(), automationClock.instant());
    }
    @Transactional
    public LifeReviewDtos.HabitView habit(String owner, LifeReviewDtos.SaveHabit input) {
        authorization.require(owner);
        if (input == null || input.availableHour() < 12 || input.availableHour() > 23 ||
            input.source() != null && input.source().length() > 300
        ) {
            throw new IllegalArgumentException("请选择12—23点之间的复盘时间");
        }
        var source = input.source() == null || input.source().isBlank()
            ? "手动设定每日 " + input.availableHour() + ":00 自动复盘"
            : input.source().strip();
        var now = automationClock.instant();
        repository.habit(new LifeReviewModels.Habit(
            owner,
            "review",
            input.expectedRevision() + 1,
            input.availableHour(),
            source,
            "按设定时间自动准备并呈现，可随时修改",
            now,
            now.plus(Duration.ofDays(365)),
            input.active()
        ), input.expectedRevision());
        return habit(owner);
    }
    @Transactional
    public void feedback(String owner, String id, LifeReviewDtos.Feedback input) {
        if (input == null || !Set.of("CANCEL", "HELPFUL", "NOT_RELEVANT", "LATER").contains(input.decision()) ||
            input.text() == null || input.text().length() > 500
        ) throw new IllegalArgumentException("反馈无效");
        var candidate = repository.candidates(owner).stream().filter(v -> v.id().equals(id)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("候选不存在"));
        if (input.decision().equals("CANCEL") && !candidate.state().equals("PENDING"))
            throw new IllegalArgumentException("已呈现内容不能撤回，可提交不相关反馈");
        repository.feedback(owner, candidate, input.decision().equals("CANCEL") ? "CANCELLED" : candidate.state(),
            input.decision() + ":" + input.text(), automationClock.instant());
    }
    @Transactional
    public void propose(String owner, String contentId) {
        var settings = authorization.require(owner);
        var content = repository.content(owner, contentId)
            .orElseThrow(() -> new IllegalArgumentException("来源内容不存在"));
        if (!settings.proactive() || !settings.grantId().equals(content.grantId()) || !LifeOutreachPolicy.isDeliverable(content))
            throw new IllegalArgumentException("请先授权主动呈现并完成复盘");
        var now = automationClock.instant();
        requireCapacity(owner, "review-" + content.day(), "daily");
        repository.candidate(new LifeReviewModels.Candidate(UUID.randomUUID().toString(), owner,
            "review-" + content.day(), "daily", content.id(), content.id(), "PENDING",
            content.availableAt(), now.plus(Duration.ofHours(36)), now, null, ""));
    }
    @Transactional
    public void event(String owner, LifeReviewDtos.EventCandidate input) {
        var settings = authorization.require(owner);
        if (!settings.proactive() || input == null || input.topic() == null || input.topic().isBlank() ||
            input.topic().length() > 80 || input.topic().contains("\n") || input.topic().indexOf('\u0000') >= 0 ||
            !Set.of("EVENT", "RECOVERY").contains(input.eventKind() == null ? "" : input.eventKind()))
            throw new IllegalArgumentException("请填写有效主题、来源和事件类型");
        var content = repository.content(owner, input.contentId())
            .orElseThrow(() -> new IllegalArgumentException("来源复盘不存在"));
        if (!content.grantId().equals(settings.grantId()) || content.settingsRevision() != settings.revision() ||
            !LifeOutreachPolicy.isDeliverable(content)) throw new IllegalArgumentException("来源不在当前授权范围内");
        var source = content.materials().stream().filter(m -> m.id().equals(input.evidenceId()))
            .map(m -> m.kind() + ":" + m.sourceId() + ":" + m.text()).findFirst()
            .orElseGet(() -> content.facts().stream().filter(f -> f.id().equals(input.evidenceId()))
                .map(f -> f.domain() + ":" + f.metricKey() + ":" + f.period() + ":" + f.currency() + ":" + f.value())
                .findFirst().orElseThrow(() -> new IllegalArgumentException("事件必须引用该版本的实际证据")));
        var topic = input.topic().strip();
        if (input.eventKind().equals("RECOVERY") && repository.candidates(owner).stream().noneMatch(v -> v.topic().equals(topic) &&
            v.eventKind().equals("EVENT") && v.state().equals("PRESENTED")))
            throw new IllegalArgumentException("尚无已呈现的同主题事件，不单独发送恢复消息");
        var now = automationClock.instant();
        var novelty = input.eventKind() + ":" + ReviewPolicy.fingerprint(source);
        requireCapacity(owner, topic, novelty);
        repository.candidate(new LifeReviewModels.Candidate(UUID.randomUUID().toString(), owner, topic, novelty,
            content.id() + ":" + input.evidenceId(), content.id(), "PENDING", content.availableAt(),
            now.plus(Duration.ofHours(36)), now, null, "", input.eventKind()));
    }
    public void tick(String owner) {
        var settings = authorization.require(owner);
        if (!settings.proactive()) return;
        var now = automationClock.instant();
        repository.expire(owner, now);
        var local = now.atZone(ZoneId.of(settings.timezone()));
        if (signals != null) signals.checkSignals(settings, local, now);
        if (local.getHour() < 12 || !local.toLocalTime().isBefore(LocalTime.of(23, 30))) return;
        for (var candidate : repository.candidates(owner)) {
            if (!candidate.state().equals("PENDING")) continue;
            if (!now.isBefore(candidate.expiresAt())) { repository.candidateState(owner, candidate.id(), "PENDING", "EXPIRED", null, ""); continue; }
            var content = repository.content(owner, candidate.contentId());
            if (content.isEmpty() || !LifeOutreachPolicy.isDeliverable(content.get())) {
                repository.candidateState(owner, candidate.id(), "PENDING", "CANCELLED", null, ""); continue;
            }
            if (now.isBefore(due(candidate)) || repository.lastPresentation(owner).filter(t -> now.isBefore(t.plus(Duration.ofHours(24)))).isPresent()) continue;
            if (!repository.candidateState(owner, candidate.id(), "PENDING", "PRESENTED", now, "")) continue;
            // 开启飞书时走飞书投递，否则在有 iOS 推送时发通知
            if (settings.feishu()) deliveries.sendCandidate(owner, candidate);
            else if (iosPushService != null) {
                String sid = companion != null ? companion.view(owner).primarySessionId() : "";
                String naturalText = LifeCompanionService.naturalizeTemplateText(
                    LifeDeliveryService.render(content.get()));
                String kind = "REVIEW".equals(candidate.eventKind()) ? "LIFE_REVIEW" : candidate.eventKind();
                iosPushService.publishNotice(owner, IosPushModels.PushCategory.SIGNAL, kind,
                    "每日复盘与跟进", naturalText, sid, "chat");
            }
        }
        checkIdleNudge(settings, local, now);
    }
    private void checkIdleNudge(LifeReviewModels.Settings settings, ZonedDateTime local, Instant now) {
        if (!settings.idleCheckinEnabled()) return;
        // 已开启陪伴模式时不发送闲置问候
        if (companion != null && companion.view(settings.owner()).companionEnabled()) return;
        int floor = repository.habit(settings.owner()).filter(h -> h.active() && now.isBefore(h.expiresAt()))
            .map(LifeReviewModels.Habit::availableHour).orElse(12);
        if (local.getHour() < floor) return;
        if (repository.lastPresentation(settings.owner()).filter(t -> now.isBefore(t.plus(Duration.ofHours(24)))).isPresent()) return;
        Instant lastActive = activity != null
            ? activity.lastInteractionAt(settings.owner(), local.getZone(), now).orElse(null)
            : repository.latestUserActivity(settings.owner()).orElse(null);
        Instant baseline = settings.authorizedAt();
        if (lastActive != null && (baseline == null || lastActive.isAfter(baseline))) baseline = lastActive;
        if (baseline == null || Duration.between(baseline, now).toDays() < settings.idleCheckinDays()) return;
        String key = "idle:" + baseline.truncatedTo(ChronoUnit.MINUTES);
        deliveries.sendNudge(settings, "IDLE_CHECKIN", key, IDLE_CHECKIN_TEXT);
    }
    private void requireCapacity(String owner, String topic, String novelty) {
        if (repository.pendingCount(owner) >= 100 && !repository.candidateExists(owner, topic, novelty))
            throw new IllegalArgumentException("主动候选积压已达一百条，请先取消或等待过期");
    }
    private Instant due(LifeReviewModels.Candidate candidate) {
        var settings = repository.settings(candidate.owner());
        var base = LifeReviewService.availableAt(candidate.dueAt(), settings.timezone());
        return repository.habit(candidate.owner()).filter(h -> h.active() &&
            automationClock.instant().isBefore(h.expiresAt())).map(h -> {
                var local = base.atZone(ZoneId.of(settings.timezone()));
                var preferred = local.toLocalDate().atTime(h.availableHour(), 0)
                    .atZone(local.getZone()).toInstant();
                return preferred.isAfter(base) ? preferred : base;
            }).orElse(base);
    }
}
