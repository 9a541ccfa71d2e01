/*
 * Turns a person's authorized day of life material into a daily review that a model drafts, and
 * serves those reviews back to views and to memory recall. prepare inserts a PENDING row for a
 * day. tick later picks up pending rows, claims each one as RUNNING and gathers materials within a
 * token budget. It then asks the generator for a draft and publishes a READY, DEGRADED or SKIPPED
 * result along with delivery and candidate records. Every write checks again, through valid, that
 * the grant id, the settings revision and the reset-barrier generation recorded on the row still
 * hold, and only within 180 seconds of the row's creation.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.memory.MemoryRecallPort;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.review.LifeReviewContextPort;
import sollenor.agent.agents.review.ReviewDraft;
import sollenor.agent.agents.review.ReviewDraftValidator;
import sollenor.agent.agents.review.ReviewGenerationRequest;
import sollenor.agent.agents.review.ReviewGenerator;
import sollenor.agent.agents.usage.TokenCounter;
import sollenor.agent.network.review.service.ReviewGenerationGate;
import sollenor.agent.network.review.service.ReviewMethodCards;
import sollenor.agent.network.review.service.ReviewPolicy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring service with one shared instance and no mutable fields of its own, so all state between
 * calls lives in the repository and the reset barrier.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LifeReviewService implements LifeReviewContextPort {
    private final LifeReviewRepository repository;
    private final LifeAuthorizationService authorization;
    private final LifeMaterialService materials;
    private final LifePersonalMaterialService personal;
    private final ReviewGenerator generator;
    /**
     * Each entry point that writes holds a lease from the barrier, and the lease generation is
     * stamped on new rows so that rows left over from before a reset no longer pass valid.
     */
    private final ResetBarrier barrier;
    private final PlatformTransactionManager transactions;
    /**
     * Single source of "now" for the date window, the 180-second deadline, the daily quota date
     * and the delivery timestamps.
     */
    private final Clock automationClock;
    private final TokenCounter counter;
    private final ObjectMapper mapper;

    /**
     * Runs inside one lease and one transaction, so authorization, the version check and the
     * insert all see the same state.
     */
    public LifeReviewDtos.ContentView prepare(String owner, LifeReviewDtos.Prepare input) {
        try (ResetBarrier.Lease lease = barrier.enter()) {
            return new TransactionTemplate(transactions).execute(tx -> {
                var settings = authorization.require(owner);
                // "Today" is the calendar date in the grant's timezone, not the server's.
                var today = automationClock.instant().atZone(ZoneId.of(settings.timezone())).toLocalDate();
                // The allowed window is historyDays days ending today, inclusive; with historyDays
                // 7 and today the 10th, days 4 to 10 pass and day 3 is rejected.
                if (input == null || input.day() == null || input.day().isAfter(today)
                        || input.day().isBefore(today.minusDays(settings.historyDays() - 1L))) {
                    throw new IllegalArgumentException("复盘日期超出已授权窗口");
                }
                var old = repository.latest(owner, input.day());
                // A row under an older grant never counts as current, so it never blocks or
                // satisfies a new request.
                boolean currentGrant = old.isPresent() && old.get().grantId().equals(settings.grantId());
                boolean reusable = currentGrant && Set.of("READY", "PENDING", "RUNNING").contains(old.get().state());
                // A plain request for a day that already has a live row under this grant returns
                // that row instead of creating another.
                if (!input.supplement() && reusable) return view(old.get());
                // A repeated supplement whose new version already exists (old version equals
                // expected plus one) returns the existing row, which makes the retry idempotent.
                if (input.supplement() && currentGrant && old.get().version() == input.expectedVersion() + 1) return view(old.get());
                // Only supplements and reusable rows compare against the caller's expectedVersion;
                // any other request adopts the stored version (or 0), so the check below always
                // passes for it.
                var expected = (currentGrant && reusable) || input.supplement() ? input.expectedVersion()
                        : old.map(LifeReviewModels.Content::version).orElse(0);
                if (expected != old.map(LifeReviewModels.Content::version).orElse(0))
                    throw new IllegalArgumentException("复盘版本已变化，请刷新");
                // A supplement is refused while the current version is still PENDING or RUNNING.
                if (currentGrant && Set.of("PENDING", "RUNNING").contains(old.get().state()))
                    throw new IllegalArgumentException("当前版本尚在生成，请稍后补充");
                var now = automationClock.instant();
                // The new row starts PENDING with version expected plus one, empty materials,
                // facts and questions, a null draft, and sourceAsOf and createdAt set to the same
                // instant.
                var content = new LifeReviewModels.Content(UUID.randomUUID().toString(), owner, input.day(), settings.timezone(),
                        expected + 1, settings.grantId(), settings.revision(), "PENDING", now, availableAt(now, settings.timezone()), now,
                        lease.generation(), List.of(), List.of(), "等待按授权范围采集", null, List.of(), "");
                repository.insert(content);
                return view(content);
            });
        }
    }

    // Reviews open at local noon; from 23:30 on they wait until noon of the next day.
    public static Instant availableAt(Instant instant, String timezone) {
        // Examples: 09:00 local gives noon the same day; 15:00 gives the instant unchanged;
        // exactly 23:30 and 23:45 both give noon the next day.
        var local = instant.atZone(ZoneId.of(timezone));
        if (!local.toLocalTime().isBefore(LocalTime.of(23, 30)))
            return local.toLocalDate().plusDays(1).atTime(12, 0).atZone(local.getZone()).toInstant();
        return local.getHour() < 12 ? local.toLocalDate().atTime(12, 0).atZone(local.getZone()).toInstant() : instant;
    }

    public List<String> archives(String owner) { return repository.archives(owner); }

    public List<LifeReviewDtos.ContentView> history(String owner) {
        return repository.history(owner).stream().map(this::view).toList();
    }

    public LifeReviewDtos.ContentView get(String owner, String id) {
        return view(requireContent(owner, id));
    }

    @Override
    public Optional<MemoryRecallPort.Fragment> recallRecentReview(String owner, String query) {
        if (owner == null || query == null || !mentionsReviewOrAdvice(query)) return Optional.empty();
        try {
            var settings = authorization.require(owner);
            // The generation is captured now so the fragment's validity check can later tell
            // whether a reset has happened since.
            var generation = barrier.state().generation();
            // Takes the first row in repository history order that matches the current grant and
            // revision and passes the deliverability check.
            return repository.history(owner).stream()
                    .filter(c -> c.grantId().equals(settings.grantId()) && c.settingsRevision() == settings.revision()
                            && LifeOutreachPolicy.isDeliverable(c))
                    .findFirst().map(c -> {
                        var lines = new ArrayList<String>();
                        // The summary holds at most two observations, one follow-up and two
                        // actions, and is then cut to 360 characters.
                        c.draft().observations().stream().limit(2).forEach(o -> lines.add("- 回顾：" + o.text()));
                        if (c.draft().followUps() != null) {
                            c.draft().followUps().stream().limit(1).forEach(f -> lines.add("- 跟进：" + f.text()));
                        }
                        c.draft().actions().stream().limit(2).forEach(a -> lines.add("- 小步建议：" + a.text()));
                        var summary = String.join("\n", lines);
                        if (summary.length() > 360) summary = summary.substring(0, 360);
                        // The supplier is evaluated later by the recall side; it turns false once
                        // the barrier generation changes or the grant or revision no longer
                        // matches.
                        return new MemoryRecallPort.Fragment("生活复盘 " + c.day() + " v" + c.version(),
                                "最近已授权生活复盘摘要（" + c.day() + "）：\n" + summary,
                                () -> barrier.isCurrent(generation) && stillAuthorized(owner, settings.grantId(), settings.revision()));
                    });
        } catch (RuntimeException unavailable) {
            return Optional.empty();
        }
    }

    /**
     * Any runtime exception from authorization counts as not authorized.
     */
    private boolean stillAuthorized(String owner, String grantId, int revision) {
        try {
            var current = authorization.require(owner);
            return current.grantId().equals(grantId) && current.revision() == revision;
        } catch (RuntimeException revoked) {
            return false;
        }
    }

    private static boolean mentionsReviewOrAdvice(String query) {
        return List.of("复盘", "建议", "回顾", "总结", "日报", "下一步", "调整").stream().anyMatch(query::contains);
    }

    public LifeReviewModels.Content requireContent(String owner, String id) {
        return repository.content(owner, id).orElseThrow(() -> new IllegalArgumentException("复盘不存在或无权访问"));
    }

    /**
     * Each pending row is handled on its own; a failure is logged with only the exception type,
     * and the loop continues with the next row.
     */
    public void tick() {
        for (var c : repository.pending()) {
            try {
                generate(c);
            } catch (RuntimeException e) {
                log.warn("生活复盘处理失败：id={} type={}", c.id(), e.getClass().getSimpleName());
            }
        }
    }

    private void generate(LifeReviewModels.Content original) {
        // tryEnter returns null when the owner's slot is taken; try-with-resources skips closing a
        // null resource, so the row just waits for a later tick.
        try (var slot = ReviewGenerationGate.tryEnter(original.owner())) {
            if (slot != null) generateClaimed(original);
        }
    }

    private void generateClaimed(LifeReviewModels.Content original) {
        try (var lease = barrier.enter()) {
            var content = original;
            try {
                var settings = valid(content);
                // Rows older than 180 seconds are skipped without a model call, changed only if
                // they are still PENDING.
                if (!automationClock.instant().isBefore(content.createdAt().plusSeconds(180))) {
                    repository.finish(content.finish("SKIPPED", null, "排队已超时，未调用模型"), "PENDING");
                    return;
                }
                // The claim is a conditional PENDING to RUNNING transition; if another worker or a
                // state change got there first, finish returns false and this run stops.
                boolean claimed = Boolean.TRUE.equals(new TransactionTemplate(transactions).execute(tx -> {
                    valid(original);
                    return repository.finish(original.finish("RUNNING", null, ""), "PENDING");
                }));
                if (!claimed) return;
                var sources = materials.collect(settings, content.day(), content.sourceAsOf());
                // Order matters for trimming: stored replies first, then personal material, then
                // source material, so the budget loop drops source material first.
                var kept = new ArrayList<>(repository.replies(content.owner(), content.day(), content.grantId()));
                kept.addAll(personal.collect(settings, content.sourceAsOf()));
                kept.addAll(sources.materials());
                var coverage = sources.coverage() + (settings.sources().contains("GOALS")
                        ? "；目标/反馈为用户明确表达，预算分别300/500估算Token；未反馈保持未知" : "");
                var prior = priorContext(content, settings);
                var request = request(content, settings, kept, sources.facts(), coverage, prior);
                // Drop materials from the end until the request fits the token budget.
                while (!kept.isEmpty() && counter.count(json(request)) > 4000) {
                    kept.remove(kept.size() - 1);
                    if (!coverage.endsWith("；输入预算截断，未覆盖全部材料")) coverage += "；输入预算截断，未覆盖全部材料";
                    request = request(content, settings, kept, sources.facts(), coverage, prior);
                }
                // With every material gone and still over 4000, prior context is dropped as the
                // last resort; if that is still too large, the exception below takes the degrade
                // path.
                if (counter.count(json(request)) > 4000) {
                    request = request(content, settings, kept, sources.facts(), coverage, new PriorContext(List.of(), List.of()));
                }
                if (counter.count(json(request)) > 4000) throw new IllegalArgumentException("输入超过生活复盘预算");
                // Fewer than two kept materials adds a single optional follow-up question.
                var questions = kept.size() < 2 ? List.of("今天还有哪件事或感受值得留下？可以稍后补充，也可以跳过。") : List.<String>of();
                // The working copy now carries the kept materials, facts, coverage and questions,
                // so a later failure can still publish them.
                content = new LifeReviewModels.Content(content.id(), content.owner(), content.day(), content.timezone(), content.version(), content.grantId(),
                        content.settingsRevision(), "RUNNING", content.sourceAsOf(), content.availableAt(), content.createdAt(), content.generation(),
                        kept, sources.facts(), coverage, null, questions, "");
                valid(content);
                ReviewDraft draft = null;
                var state = "READY";
                var message = "";
                // With neither materials nor facts there is nothing to review, so the model is not
                // called and the result is DEGRADED.
                if (kept.isEmpty() && sources.facts().isEmpty()) {
                    state = "DEGRADED";
                    message = "现有记录不足，无法回顾未记录的时间；补问可以跳过。";
                } else {
                    // The quota is reserved against the owner's current local date, not the
                    // review's day, and inside a transaction that re-checks the original row
                    // first.
                    boolean reserved = Boolean.TRUE.equals(new TransactionTemplate(transactions).execute(tx ->
                            { valid(original); return repository.reserve(settings.owner(),
                            automationClock.instant().atZone(ZoneId.of(settings.timezone())).toLocalDate(), settings.dailyLimit()); }));
                    if (!reserved) {
                        state = "DEGRADED";
                        message = "已达到当日模型调用额度，保留现有材料，不自动重试。";
                    } else {
                        barrier.markRuntimeUsed();
                        // The raw model output goes through the draft validator; a draft with no
                        // observations, follow-ups or actions left afterwards is published as
                        // DEGRADED.
                        var result = ReviewDraftValidator.validate(request, generator.generate(request));
                        draft = result.draft();
                        if (draft.observations().isEmpty() && draft.followUps().isEmpty() && draft.actions().isEmpty()) {
                            state = "DEGRADED";
                            message = "生成内容未通过证据校验，以下保留已读取材料。";
                        }
                    }
                }
                // Both material services verify the kept materials against the settings before
                // publishing; an exception here goes to the degrade path.
                materials.verify(settings, content.materials());
                personal.verify(settings, content.materials());
                publish(content.finish(state, draft, message));
            } catch (RuntimeException e) {
                log.warn("生活复盘生成未完成：id={} type={}", content.id(), e.getClass().getSimpleName());
                try {
                    // content may already carry the collected materials, so the degraded result keeps
                    // them. If re-validation or publish fails, the row is skipped instead.
                    var current = valid(content);
                    materials.verify(current, content.materials());
                    personal.verify(current, content.materials());
                    // Generator failures map to one message per failure kind; any other exception
                    // gets a generic message.
                    var reason = switch (e) {
                        case ReviewGenerator.ReviewGenerationException failure -> switch (failure.kind()) {
                            case TIMEOUT -> "模型请求超时";
                            case INVALID -> "模型输入或返回格式不符合复盘要求";
                            case UNAVAILABLE -> "模型连接或服务不可用";
                            case CANCELLED -> "模型生成已取消";
                        };
                        default -> "生成过程未完成";
                    };
                    publish(content.finish("DEGRADED", null, reason + "；未自动重试，参考资料仅在桌面保留。"));
                } catch (RuntimeException invalid) {
                    // Both transitions are tried because the failure can happen before or after
                    // the claim moved the row to RUNNING.
                    repository.finish(original.finish("SKIPPED", null, "授权、期限或代次已失效，结果已丢弃"), "RUNNING");
                    repository.finish(original.finish("SKIPPED", null, "授权、期限或代次已失效，结果已丢弃"), "PENDING");
                }
            }
        }
    }

    /**
     * Re-validates and re-checks the 180-second deadline inside the transaction; past the deadline
     * it throws, and the caller then publishes DEGRADED, which fails the same way, so the row ends
     * up SKIPPED.
     */
    private void publish(LifeReviewModels.Content content) {
        new TransactionTemplate(transactions).executeWithoutResult(tx -> {
            valid(content);
            if (!automationClock.instant().isBefore(content.createdAt().plusSeconds(180)))
                throw new IllegalArgumentException("生成已超过期限");
            // A candidate is worth offering only if the owner allows proactive outreach and the
            // content carries fresh information.
            var worthPresenting = repository.settings(content.owner()).proactive() && LifeOutreachPolicy.hasFreshInformation(content);
            // The backlog cap applies only when no candidate already exists for this day key: 100
            // or more pending candidates with none for the key marks the version as desktop-only.
            var full = worthPresenting && repository.pendingCount(content.owner()) >= 100
                    && !repository.candidateExists(content.owner(), "review-" + content.day(), "daily");
            var output = full ? content.finish(content.state(), content.draft(), content.message() + "；主动候选积压已达上限，此版本仅桌面留档。") : content;
            // Delivery and candidate rows are written only if the RUNNING to final transition
            // succeeds, so a row that changed state meanwhile gets neither.
            if (repository.finish(output, "RUNNING")) {
                repository.delivery(new LifeReviewModels.Delivery(UUID.randomUUID().toString(), content.owner(), content.id(),
                        "DESKTOP", "AVAILABLE", "", "", 0, automationClock.instant()));
                var now = automationClock.instant();
                // New candidates become available at the content's availableAt and expire 36 hours
                // after now.
                if (worthPresenting && !full) repository.candidate(new LifeReviewModels.Candidate(UUID.randomUUID().toString(),
                        content.owner(), "review-" + content.day(), "daily", content.id(), content.id(), "PENDING", content.availableAt(),
                        now.plus(Duration.ofHours(36)), now, null, ""));
                else if (LifeOutreachPolicy.isDeliverable(content)
                        && repository.candidateExists(content.owner(), "review-" + content.day(), "daily"))
                    repository.candidate(new LifeReviewModels.Candidate(UUID.randomUUID().toString(), content.owner(),
                            "review-" + content.day(), "daily", content.id(), content.id(), "PENDING", content.availableAt(),
                            now.plus(Duration.ofHours(36)), now, null, ""));
            }
        });
    }

    /**
     * Returns the current settings only when the barrier generation, grant id and settings
     * revision all match the row; otherwise it throws, and authorization itself may throw first.
     */
    private LifeReviewModels.Settings valid(LifeReviewModels.Content content) {
        var settings = authorization.require(content.owner());
        if (barrier.isCurrent(content.generation()) && settings.grantId().equals(content.grantId())
                && settings.revision() == content.settingsRevision()) return settings;
        throw new IllegalArgumentException("复盘授权或重置代次已变化");
    }

    private PriorContext priorContext(LifeReviewModels.Content current, LifeReviewModels.Settings settings) {
        // The look-back covers at least one day; with historyDays 7 and day 10, items dated day 3
        // to day 10 are eligible, including earlier versions of the same day.
        var earliest = current.day().minusDays(Math.max(1, settings.historyDays()));
        var seenDays = new HashSet<LocalDate>();
        var actions = new ArrayList<ReviewGenerationRequest.HistoryAction>();
        var observations = new ArrayList<ReviewGenerationRequest.Observation>();
        for (var item : repository.history(current.owner())) {
            if (item.id().equals(current.id()) || !"READY".equals(item.state()) || item.draft() == null
                    || !item.grantId().equals(settings.grantId()) || item.settingsRevision() != settings.revision()
                    || item.day().isAfter(current.day()) || item.day().isBefore(earliest)
                    || !seenDays.add(item.day())) continue;
            if (item.draft().actions() != null) {
                for (int i = 0; i < item.draft().actions().size() && actions.size() < 3; i++) {
                    var a = item.draft().actions().get(i);
                    // A missing check interval defaults to 7 days; an action from day 5 then gets
                    // a check date of day 12, and its id is "act-" plus the day plus its 1-based
                    // position.
                    int checkDays = a.checkAfterDays() == null ? 7 : a.checkAfterDays();
                    actions.add(new ReviewGenerationRequest.HistoryAction("act-" + item.day() + "-" + (i + 1),
                            a.topicKey(), a.text(), "SUGGESTED", item.day().plusDays(checkDays).toString(),
                            "往期建议，未反馈不视为失败"));
                }
            }
            if (item.draft().observations() != null) {
                for (int i = 0; i < item.draft().observations().size() && observations.size() < 3; i++) {
                    var o = item.draft().observations().get(i);
                    observations.add(new ReviewGenerationRequest.Observation("obs-" + item.day() + "-" + (i + 1),
                            o.topicKey(), o.text(), o.uncertainty()));
                }
            }
            // Stops scanning once both lists hold three entries; each list is capped at three
            // independently.
            if (actions.size() >= 3 && observations.size() >= 3) break;
        }
        return new PriorContext(List.copyOf(actions), List.copyOf(observations));
    }

    private ReviewGenerationRequest request(LifeReviewModels.Content content, LifeReviewModels.Settings settings, List<LifeReviewModels.Material> text,
            List<ReviewGenerationRequest.Evidence> facts, String coverage, PriorContext prior) {
        // "study" is always a topic; business and finance sources each add one more topic for
        // method-card selection.
        var topics = new ArrayList<>(List.of("study"));
        if (settings.sources().contains("BUSINESS")) topics.add("todo");
        if (settings.sources().contains("FINANCE")) topics.add("finance");
        // Goals come only from USER_GOAL materials, while every material, goals included, is also
        // sent as a narrative.
        return new ReviewGenerationRequest("LIFE_DAILY", content.day() + " 生活复盘 v" + content.version(),
                "复盘归属日=" + content.day() + "；优先回顾当天材料，往期经历必须标明原日期，不能说成今天发生。" + coverage,
                facts, text.stream().filter(m -> m.kind().equals("USER_GOAL"))
                .map(m -> new ReviewGenerationRequest.Goal(m.sourceId(), m.text(), "用户原始约束已包含在目标文本中", "参照原始目标文本")).toList(),
                prior.actions(), prior.observations(), ReviewMethodCards.select("DAILY_REPORT", topics),
                5000, 3000, 60_000L, settings.providerId(), settings.modelName(), text.stream().map(m ->
                new ReviewGenerationRequest.Narrative(m.id(), m.kind(), m.sourceId(), m.occurredAt(),
                        m.text(), m.truncated())).toList(), settings.fingerprint());
    }

    private record PriorContext(List<ReviewGenerationRequest.HistoryAction> actions, List<ReviewGenerationRequest.Observation> observations) {}

    /**
     * Serialization feeds only the token count; any failure becomes an IllegalStateException,
     * which generateClaimed catches as a runtime failure.
     */
    private String json(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException("生活复盘输入不可序列化");
        }
    }

    /**
     * Items are listed as observations, then follow-ups, then actions; rows without a draft show
     * no items.
     */
    private LifeReviewDtos.ContentView view(LifeReviewModels.Content content) {
        var items = new ArrayList<LifeReviewDtos.ItemView>();
        if (content.draft() != null) {
            content.draft().observations().forEach(o -> items.add(new LifeReviewDtos.ItemView(o.kind(), o.text(),
                    o.evidenceIds(), o.uncertainty())));
            if (content.draft().followUps() != null) {
                content.draft().followUps().forEach(f -> items.add(new LifeReviewDtos.ItemView("FOLLOW_UP", f.text(),
                        f.evidenceIds(), "")));
            }
            content.draft().actions().forEach(a -> items.add(new LifeReviewDtos.ItemView("ACTION", a.text(),
                    a.evidenceIds(), a.rationale())));
        }
        // Provider and model names come from the grant that produced the row, and are empty when
        // that grant's settings are not found.
        var originalGrant = repository.grantSettings(content.owner(), content.grantId());
        // The public key is a fingerprint of owner and day, so all versions of one day share it.
        return new LifeReviewDtos.ContentView(content.id(), ReviewPolicy.fingerprint(content.owner() + ":" + content.day()), content.day(),
                content.timezone(), content.version(), content.state(), content.sourceAsOf(), content.availableAt(),
                originalGrant.map(LifeReviewModels.Settings::providerId).orElse(""),
                originalGrant.map(LifeReviewModels.Settings::modelName).orElse(""),
                content.coverage(), content.message(), content.materials().stream().map(m -> new LifeReviewDtos.MaterialView(m.id(), m.kind(),
                m.sourceId(), m.occurredAt(), m.text(), m.truncated())).toList(),
                content.facts().stream().map(f -> new LifeReviewDtos.FactView(f.id(), f.domain(), f.metricKey(),
                        f.value(), f.unit(), f.currency(), f.period())).toList(),
                items, content.questions(), repository.deliveries(content.owner(), content.id()).stream()
                .filter(d -> d.channel().equals("DESKTOP") || d.channel().equals("FEISHU"))
                .map(d -> new LifeReviewDtos.DeliveryView(d.id(), d.channel(), d.state(), d.attempts())).toList());
    }
}
