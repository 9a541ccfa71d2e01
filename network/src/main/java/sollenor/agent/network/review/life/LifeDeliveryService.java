package sollenor.agent.network.review.life;

import sollenor.agent.agents.review.PersonalDeliveryPort;
import sollenor.agent.network.review.service.ReviewCoachService;

import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Sends frozen life-review copies, presented candidates and short nudges to the owner's Feishu
 * through the single personal channel. Each send moves its row PENDING to SENDING before the call
 * and to SENT, FAILED or UNKNOWN after it, so nothing goes out twice.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LifeDeliveryService {
    private final LifeReviewRepository repository;
    private final LifeAuthorizationService authorization;
    private final List<PersonalDeliveryPort> channels;
    /** Looked up lazily: the companion itself sends through this service. */
    private final ObjectProvider<LifeCompanionService> companion;
    private final Clock automationClock;

    /** A first send needs no Feishu copy yet or a PENDING one; a retry resends a FAILED copy only. */
    public void send(String owner, String contentId, boolean retry) {
        var settings = authorization.require(owner);
        var content = repository.content(owner, contentId)
                .orElseThrow(() -> new IllegalArgumentException("复盘不存在或无权访问"));
        if (!settings.feishu() || !content.grantId().equals(settings.grantId()) || !LifeOutreachPolicy.isDeliverable(content)) {
            throw new IllegalArgumentException("只能向已开启的本人飞书发送当前授权下已完成的复盘");
        }
        if (!deliver(settings, content, retry ? "FAILED" : "PENDING")) {
            throw new IllegalArgumentException(retry ? "只有发送失败的副本可以重试" : "该副本已发送或结果未知，不会重复发送");
        }
    }

    /** A review candidate sends its review; an event or recovery candidate sends its topic and evidence. */
    public void sendCandidate(String owner, LifeReviewModels.Candidate candidate) {
        var settings = authorization.require(owner);
        var content = repository.content(owner, candidate.contentId());
        if (content.isEmpty()) return;
        if ("REVIEW".equals(candidate.eventKind())) {
            deliver(settings, content.get(), "PENDING");
            return;
        }
        String evidenceId = candidate.sourceId().substring(candidate.sourceId().indexOf(':') + 1);
        String evidence = content.get().materials().stream().filter(m -> m.id().equals(evidenceId))
                .map(LifeReviewModels.Material::text).findFirst()
                .orElseGet(() -> content.get().facts().stream().filter(f -> f.id().equals(evidenceId))
                        .map(f -> f.domain() + " " + f.metricKey() + " " + ("MONEY_MINOR".equals(f.unit())
                                ? ReviewCoachService.display(f.unit(), Long.parseLong(f.value())) : f.value() + " " + f.unit())
                                + " " + f.currency())
                        .findFirst().orElse(""));
        sendNudge(settings, candidate.eventKind(), candidate.id(), "【" + candidate.topic() + "】" + evidence);
    }

    /**
     * Once per (owner, kind, dedupKey): callers repeat every tick. Other kinds than the idle
     * check-in, which the companion writes itself, also go to the desktop main session.
     */
    public void sendNudge(LifeReviewModels.Settings settings, String kind, String dedupKey, String text) {
        repository.nudge(new LifeReviewModels.Nudge(UUID.randomUUID().toString(), settings.owner(), kind, dedupKey, text,
                "PENDING", settings.targetFingerprint(), "", automationClock.instant(), null, ""));
        var nudge = repository.findNudge(settings.owner(), kind, dedupKey);
        if (nudge.isEmpty() || !repository.nudgeState(nudge.get().id(), "PENDING", "SENDING", "", null)) return;
        if (!"IDLE_CHECKIN".equals(kind)) {
            try {
                companion.ifAvailable(service -> service.syncExternalMessageToPrimarySession(settings.owner(), kind,
                        "生活提醒", nudge.get().text()));
            } catch (RuntimeException e) {
                log.warn("主动提醒写入桌面主会话失败：{}", e.getClass().getSimpleName());
            }
        }
        var attempt = attempt(settings, nudge.get().id(), nudge.get().text());
        repository.nudgeState(nudge.get().id(), "SENDING", attempt.status(), attempt.messageId(),
                "FAILED".equals(attempt.status()) ? null : automationClock.instant());
    }

    /** The frozen text of a review as it goes out and as the reset archives it. */
    public static String render(LifeReviewModels.Content content) {
        var text = new StringBuilder("【生活复盘】").append(content.day()).append(" 第").append(content.version()).append("版");
        if (content.draft() != null) {
            content.draft().observations().forEach(o -> text.append("\n回顾：").append(o.text()));
            if (content.draft().followUps() != null) content.draft().followUps().forEach(f -> text.append("\n跟进：").append(f.text()));
            content.draft().actions().forEach(a -> text.append("\n小步建议：").append(a.text()));
        }
        if (!content.message().isBlank()) text.append("\n").append(content.message());
        content.questions().forEach(q -> text.append("\n补问：").append(q));
        return text.append("\n想补充可回复：/review ").append(content.id()).append(" 你的补充").toString();
    }

    /** Creates the PENDING Feishu copy when none exists; false when the copy is not in the expected state. */
    private boolean deliver(LifeReviewModels.Settings settings, LifeReviewModels.Content content, String expected) {
        if ("PENDING".equals(expected)) {
            repository.delivery(new LifeReviewModels.Delivery(UUID.randomUUID().toString(), content.owner(), content.id(), "FEISHU",
                    "PENDING", settings.targetFingerprint(), "", 0, automationClock.instant()));
        }
        Optional<LifeReviewModels.Delivery> copy = repository.deliveries(content.owner(), content.id()).stream()
                .filter(d -> d.channel().equals("FEISHU")).findFirst();
        if (copy.isEmpty() || !repository.deliveryState(copy.get().id(), expected, "SENDING", "", automationClock.instant())) {
            return false;
        }
        var attempt = attempt(settings, copy.get().id(), render(content));
        repository.deliveryState(copy.get().id(), "SENDING", attempt.status(), attempt.messageId(), automationClock.instant());
        return true;
    }

    /** A call that throws may still have reached the user, so it counts as UNKNOWN. */
    private PersonalDeliveryPort.Attempt attempt(LifeReviewModels.Settings settings, String deliveryId, String text) {
        if (channels.size() != 1) return new PersonalDeliveryPort.Attempt("FAILED", "");
        try {
            return channels.getFirst().send(settings.targetFingerprint(), deliveryId, text);
        } catch (RuntimeException e) {
            log.warn("本人飞书发送结果未知：{}", e.getClass().getSimpleName());
            return new PersonalDeliveryPort.Attempt("UNKNOWN", "");
        }
    }
}
