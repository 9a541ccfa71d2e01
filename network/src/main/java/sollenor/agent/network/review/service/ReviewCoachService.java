/*
 * Runs AI review jobs for an owner. preview checks a confirmed paid-call request and runs the job
 * at once, while schedule only records a pending job that tick later runs. create reuses a stored
 * job with the same owner, period, range, timezone, grant, settings revision, goal fingerprint and
 * preview flag, or else inserts one whose deadline comes from the period limits. runClaimed
 * rechecks authorization, claims the job, reserves daily budget, gathers evidence and calls the
 * generator; save stores the draft only if authorization and the deadline still hold. history and
 * get read stored jobs back into views.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.agents.review.ReviewDraft;
import sollenor.agent.agents.review.ReviewDraftValidator;
import sollenor.agent.agents.review.ReviewGenerationRequest;
import sollenor.agent.agents.review.ReviewGenerator;
import sollenor.agent.agents.review.ReviewMemoryReader;
import sollenor.agent.network.review.dto.ReviewCoachDtos;
import sollenor.agent.network.review.dto.ReviewDtos;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.repository.ReviewCoachRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
@Slf4j
public class ReviewCoachService {
    /**
     * Per-period limits as input tokens, output tokens, seconds per model request and seconds from
     * creation to deadline; a daily job, for example, gets a deadline 90 seconds after creation
     * and a 15_000 ms request timeout.
     */
    private static final Map<String, Limits> LIMITS = Map.of(
            "DAILY_REPORT", new Limits(5_000, 600, 15, 90),
            "WEEKLY_REPORT", new Limits(6_500, 1_200, 25, 120),
            "MONTHLY_REPORT", new Limits(8_000, 1_800, 40, 150));
    private final ReviewCoachRepository repository;
    private final ReviewAuthorizationService authorization;
    private final ReviewFactService facts;
    private final ReviewGoalService goalService;
    private final ReviewGenerator generator;
    private final ReviewMemoryReader memoryReader;
    private final PlatformTransactionManager transactions;
    private final Clock automationClock;
    private final ObjectMapper mapper;

    /**
     * Only ended days are allowed, measured in the request's own timezone: to must be before
     * today, from no earlier than today minus historyDays, and from and to at most 31 days apart,
     * so with historyDays 30 the range lies between today-30 and today-1.
     */
    public ReviewCoachDtos.ReviewView preview(String owner, ReviewCoachDtos.PreviewRequest input) {
        ReviewPolicy.requireOwner(owner);
        if (input == null || !Boolean.TRUE.equals(input.confirmedPaidCall())) {
            throw new IllegalArgumentException("预览会调用模型，请明确确认");
        }
        // A null period is mapped to an empty string because the immutable Set.of collection
        // throws on contains(null).
        if (!Set.of("DAILY_REPORT", "WEEKLY_REPORT", "MONTHLY_REPORT").contains(input.period() == null ? "" : input.period())) {
            throw new IllegalArgumentException("复盘周期无效");
        }
        var allowed = authorization.requireEnabled(owner);
        if (!allowed.settings().periods().contains(input.period())) {
            throw new IllegalArgumentException("当前授权未包含该复盘周期");
        }
        var from = input.from();
        var to = input.to();
        ZoneId zone;
        try {
            // ZoneId.of fails on a null or unknown id with a runtime exception, which is turned
            // into an IllegalArgumentException here.
            zone = ZoneId.of(input.timezone());
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("时区无效");
        }
        var today = automationClock.instant().atZone(zone).toLocalDate();
        if (from == null || to == null || from.isAfter(to) || !to.isBefore(today)
                || from.isBefore(today.minusDays(allowed.settings().historyDays()))
                || ChronoUnit.DAYS.between(from, to) > 31) {
            throw new IllegalArgumentException("预览范围无效，最多 32 个已结束自然日");
        }
        // Preview jobs are run in this call instead of waiting for tick.
        var job = create(owner, input.period(), from, to, zone, allowed, true);
        return runNow(job);
    }

    /**
     * A runtime exception does not roll this transaction back. A period outside the settings
     * returns empty instead of throwing. The history window is measured back from to, not from
     * today.
     */
    @Transactional(noRollbackFor = RuntimeException.class)
    public Optional<String> schedule(String owner, String period, LocalDate from, LocalDate to, String timezone) {
        ReviewPolicy.requireOwner(owner);
        var allowed = authorization.requireEnabled(owner);
        if (!allowed.settings().periods().contains(period)) {
            return Optional.empty();
        }
        ZoneId zone;
        try {
            zone = ZoneId.of(timezone);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("时区无效");
        }
        if (from == null || to == null || from.isAfter(to) || from.isBefore(to.minusDays(allowed.settings().historyDays()))
                || ChronoUnit.DAYS.between(from, to) > 31) {
            throw new IllegalArgumentException("复盘范围超出授权窗口");
        }
        return Optional.of(create(owner, period, from, to, zone, allowed, false).id());
    }

    private ReviewModels.Job create(String owner, String period, LocalDate from, LocalDate to, ZoneId zone,
            ReviewAuthorizationService.Authorization allowed, boolean preview) {
        // Each goal adds "|id:revision" in list order, so goals g1 at revision 2 and g2 at
        // revision 1 give "|g1:2|g2:1"; any goal change alters the fingerprint and so stops an
        // older job from being reused.
        var goalsFingerprint = ReviewPolicy.fingerprint(goals(owner).stream()
                .map(goal -> goal.id() + ":" + goal.revision()).reduce("", (a, b) -> a + "|" + b));
        // reuse a matching job instead of creating a duplicate
        var existing = repository.existing(owner, period, from, to, zone.getId(),
                allowed.grant().id(), allowed.settings().revision(), goalsFingerprint, preview);
        if (existing.isPresent()) {
            return existing.get();
        }
        // A period missing from LIMITS falls back to the weekly limits.
        var limits = LIMITS.getOrDefault(period, LIMITS.get("WEEKLY_REPORT"));
        var now = automationClock.instant();
        // The job starts PENDING with deadline = now + totalSeconds, and it records the grant
        // revision and settings fingerprint so that save can later detect changes.
        var job = new ReviewModels.Job(UUID.randomUUID().toString(), owner, period, from, to, zone.getId(),
                allowed.grant().id(), allowed.grant().revision(), allowed.settings().revision(),
                allowed.settings().fingerprint(), goalsFingerprint, "PENDING", preview,
                now, now.plusSeconds(limits.totalSeconds()), null, null, "", 1);
        repository.insert(job);
        // Looks the job up again after the insert and returns what the repository holds for the
        // same key, falling back to the built job if nothing is found.
        return repository.existing(owner, period, from, to, zone.getId(),
                allowed.grant().id(), allowed.settings().revision(), goalsFingerprint, preview).orElse(job);
    }

    /**
     * Pending jobs whose deadline has passed are skipped without a model call; the rest run one
     * after another.
     */
    public void tick() {
        for (var job : repository.pending()) {
            if (job.deadline().isBefore(automationClock.instant())) {
                repository.skip(job.id(), "复盘排队已超时，已使用基础报告");
                continue;
            }
            runOne(job);
        }
    }

    private ReviewCoachDtos.ReviewView runNow(ReviewModels.Job job) {
        var done = runOne(job);
        // A null from runOne means the job was not run or ended without a result, so the stored
        // job is reloaded to show its current state.
        return view(ownerOf(job), done == null ? repository.find(ownerOf(job), job.id()).orElse(job) : done);
    }

    private String ownerOf(ReviewModels.Job job) { return job.owner(); }

    private ReviewModels.Job runOne(ReviewModels.Job job) {
        // A null lease means the gate for this owner was not entered and the job is left as it is;
        // try-with-resources does not call close on a null resource.
        try (var lease = ReviewGenerationGate.tryEnter(job.owner())) {
            return lease == null ? null : runClaimed(job);
        }
    }

    /**
     * The order matters: authorization is checked before the claim, and budget is reserved only
     * after a successful claim, so skipped or unclaimable jobs use no budget. An
     * IllegalArgumentException from any step marks the job skipped.
     */
    private ReviewModels.Job runClaimed(ReviewModels.Job job) {
        try {
            var allowed = authorization.requireEnabled(job.owner());
            // Only grant id and settings revision are compared here; save checks grant revision,
            // fingerprint and deadline once more before storing.
            if (!allowed.grant().id().equals(job.grantId())
                    || allowed.settings().revision() != job.settingsRevision()) {
                repository.skip(job.id(), "授权或配置已变化，未执行模型复盘");
                return null;
            }
            var limits = LIMITS.getOrDefault(job.period(), LIMITS.get("WEEKLY_REPORT"));
            // A false result means the job cannot be claimed at this instant, and nothing more is
            // done with it, so it uses no budget.
            if (!repository.claimValid(job.id(), automationClock.instant())) {
                return null;
            }
            // Preview jobs do not count against the daily limit; the budget day is today's date in
            // the job's timezone.
            if (!job.preview()) {
                var day = automationClock.instant().atZone(ZoneId.of(job.timezone())).toLocalDate().toString();
                if (!repository.reserveBudget(job.owner(), day, allowed.settings().dailyLimit())) {
                    repository.skip(job.id(), "已达到当日自动复盘次数上限，已使用基础报告");
                    return null;
                }
            }
            var evidence = evidence(job);
            // No facts in any chunk, whether through failures or empty snapshots, ends the job as
            // SKIPPED before any model call.
            if (evidence.values().isEmpty()) {
                finish(job, "SKIPPED", null, "本期没有可用证据，已使用基础报告");
                return null;
            }
            var request = request(job, allowed, evidence, limits);
            final ReviewDraft draft;
            try {
                draft = generator.generate(request);
            } catch (RuntimeException exception) {
                // Only the exception class name is logged, not its message.
                log.warn("复盘模型生成失败：job={} type={}", job.id(), exception.getClass().getSimpleName());
                finish(job, "DEGRADED", null, "本次 AI 复盘未生成，数据报告正常");
                return null;
            }
            var validated = ReviewDraftValidator.validate(request, draft);
            // The job is DEGRADED if validation leaves no observation, action or follow-up at all.
            if (validated.draft().observations().isEmpty() && validated.draft().actions().isEmpty()
                    && validated.draft().followUps().isEmpty()) {
                finish(job, "DEGRADED", null, "本次 AI 复盘没有通过证据校验，数据报告正常");
                return null;
            }
            save(job, request, evidence, validated.draft());
            // Reloaded so the caller sees the state save wrote, including a skip if authorization
            // changed meanwhile.
            return repository.findById(job.id()).orElse(job);
        } catch (IllegalArgumentException exception) {
            repository.skip(job.id(), "授权或配置已失效，未执行模型复盘");
            return null;
        }
    }

    private void save(ReviewModels.Job job, ReviewGenerationRequest request, EvidenceSet evidence, ReviewDraft draft) {
        // The timestamp is taken before the transaction and is used for both the deadline check
        // and every stored row.
        var now = automationClock.instant();
        var json = json(draft);
        new TransactionTemplate(transactions).executeWithoutResult(status -> {
            var current = authorization.findEnabled(job.owner()).orElse(null);
            // Any change to grant id or revision, settings revision or fingerprint, or reaching
            // the deadline, discards the draft.
            if (current == null || !current.grant().id().equals(job.grantId())
                    || current.grant().revision() != job.grantRevision()
                    || current.settings().revision() != job.settingsRevision()
                    || !current.settings().fingerprint().equals(job.fingerprint())
                    || !now.isBefore(job.deadline())) {
                repository.skip(job.id(), "授权、配置或期限已变化，已丢弃生成结果");
                return;
            }
            // A false result means the job was not moved to SUCCEEDED, so no evidence or items are
            // written for it.
            if (!repository.finish(job.id(), "SUCCEEDED", json, "", now)) {
                return;
            }
            for (var value : evidence.values()) repository.evidence(job.id(), value);
            // Preview jobs keep their evidence rows but create no actions or observations.
            if (job.preview()) return;
            for (var item : draft.actions()) {
                var id = UUID.randomUUID().toString();
                // The check date counts from today in the job's timezone, so checkAfterDays 7
                // gives a date seven days after the save.
                var check = now.atZone(ZoneId.of(job.timezone())).toLocalDate()
                        .plusDays(item.checkAfterDays());
                repository.action(job.id(), now, id, job.owner(), item.topicKey(), item.goalId(),
                        item.text(), item.rationale(), item.successCriterion(), item.methodId(), check, null);
                item.evidenceIds().forEach(evidenceId -> repository.linkEvidence(job.id(), id, evidenceId));
            }
            for (var item : draft.observations()) {
                var id = UUID.randomUUID().toString();
                repository.observation(job.id(), id, job.owner(), item.topicKey(),
                        item.text(), item.uncertainty(), now);
                item.evidenceIds().forEach(evidenceId -> repository.linkEvidence(job.id(), id, evidenceId));
            }
        });
    }

    /**
     * Runs in its own transaction, and the boolean from repository.finish is ignored here.
     */
    private void finish(ReviewModels.Job job, String state, String json, String message) {
        new TransactionTemplate(transactions).executeWithoutResult(status ->
                repository.finish(job.id(), state, json, message, automationClock.instant()));
    }

    private ReviewGenerationRequest request(ReviewModels.Job job, ReviewAuthorizationService.Authorization allowed,
            EvidenceSet evidence, Limits limits) {
        var memory = memoryReader.readForAuthorizedReview(job.owner());
        var methods = ReviewMethodCards.select(job.period(), evidence.values().stream().map(ReviewModels.Evidence::domain).toList());
        // The request carries a label such as "WEEKLY_REPORT <from>~<to>", and the request timeout
        // is requestSeconds × 1000, so 25 seconds becomes 25_000 ms.
        return new ReviewGenerationRequest(job.period(), job.period() + " " + job.from() + "~" + job.to(),
                evidence.coverage(), evidence.values().stream().map(value -> new ReviewGenerationRequest.Evidence(
                        value.id(), value.domain(), value.metricKey(), display(value.unit(), value.value()), value.unit(), value.currency(),
                        evidence.periods().get(value.id()), evidence.coverage(), job.createdAt().toString())).toList(),
                memory.goals(), memory.actions(), memory.observations(), methods, limits.inputTokens(),
                limits.outputTokens(), limits.requestSeconds() * 1_000L, allowed.settings().providerId(),
                allowed.settings().modelName(), List.of(), allowed.settings().fingerprint());
    }

    /**
     * MONEY_MINOR values are minor units shown with two decimals, so 12345 becomes "123.45" and -5
     * becomes "-0.05"; other units print as plain integers.
     */
    public static String display(String unit, long value) {
        return "MONEY_MINOR".equals(unit)
                ? BigDecimal.valueOf(value, 2).toPlainString()
                : Long.toString(value);
    }

    /**
     * Walks the range in chunks of up to seven days, so a ten-day range is captured as days 1–7
     * and 8–10. A chunk whose capture throws is listed as unavailable and skipped, and the
     * remaining chunks are still captured.
     */
    private EvidenceSet evidence(ReviewModels.Job job) {
        var values = new ArrayList<ReviewModels.Evidence>();
        // Each value covers its own chunk, not the whole range.
        var periods = new HashMap<String, String>();
        // Sorted, so the coverage text lists the failed ranges in date order.
        var unavailable = new TreeSet<String>();
        var cursor = job.from();
        var sequence = 0;
        // capture facts in chunks of at most seven days
        while (!cursor.isAfter(job.to())) {
            var end = cursor.plusDays(6);
            if (end.isAfter(job.to())) end = job.to();
            ReviewDtos.SnapshotView snapshot;
            try {
                snapshot = facts.capture(job.owner(), new ReviewDtos.CaptureRequest(cursor, end, job.timezone()));
            } catch (RuntimeException exception) {
                unavailable.add(cursor + "~" + end);
                cursor = end.plusDays(1);
                continue;
            }
            for (var fact : snapshot.facts()) {
                sequence++;
                // The sequence runs across all chunks, so ids stay distinct even when the same
                // metric shows up in more than one chunk.
                values.add(new ReviewModels.Evidence("ev-" + sequence + "-" + fact.domain() + "-"
                        + fact.metricKey() + "-" + fact.subjectId() + "-" + fact.currency(), snapshot.id(),
                        fact.domain(), fact.metricKey(), fact.subjectId(), fact.currency(), fact.unit(),
                        Long.parseLong(fact.value())));
                periods.put(values.getLast().id(), cursor + "~" + end);
            }
            cursor = end.plusDays(1);
        }
        // The coverage note lists the failed ranges, or says all sources were available if none
        // failed.
        var coverage = "统计范围 " + job.from() + " 至 " + job.to() + "（" + job.timezone() + "）；"
                + (unavailable.isEmpty() ? "全部授权来源可用。"
                : "部分日期来源不可用：" + String.join("、", unavailable) + "。")
                + " 金额按币种分列，资产余额为当前账本回溯，不代表不可变历史。";
        return new EvidenceSet(values, coverage, periods);
    }

    private List<ReviewDtos.GoalView> goals(String owner) {
        return goalService.list(owner);
    }

    @Transactional(readOnly = true)
    public List<ReviewCoachDtos.ReviewSummary> history(String owner, int limit) {
        ReviewPolicy.requireOwner(owner);
        // Accepts a limit from 1 to 50 inclusive.
        if (limit < 1 || limit > 50) {
            throw new IllegalArgumentException("复盘历史数量必须为 1–50");
        }
        return repository.history(owner, limit).stream()
                .map(job -> new ReviewCoachDtos.ReviewSummary(job.id(), job.period(), job.from(), job.to(),
                        job.state(), job.preview(), job.message(), job.createdAt(), job.finishedAt()))
                .toList();
    }

    @Transactional(readOnly = true)
    public ReviewCoachDtos.ReviewView get(String owner, String id) {
        ReviewPolicy.requireOwner(owner);
        var job = repository.find(owner, id)
                .orElseThrow(() -> new IllegalArgumentException("复盘不存在"));
        return view(owner, job);
    }

    /**
     * Invalid result JSON is logged and the view then has no items and an empty coverage note.
     * Observations and follow-ups are shown as SUCCEEDED, actions as PROPOSED, and only follow-ups
     * carry an id, their actionId.
     */
    private ReviewCoachDtos.ReviewView view(String owner, ReviewModels.Job job) {
        ReviewDraft draft = null;
        if (job.resultJson() != null && !job.resultJson().isBlank()) {
            try { draft = mapper.readValue(job.resultJson(), ReviewDraft.class); }
            catch (Exception exception) { log.warn("复盘结果读取失败：job={}", job.id()); }
        }
        List<ReviewCoachDtos.Item> observations = List.of(), actions = List.of(), followups = List.of();
        if (draft != null) {
            observations = draft.observations().stream().map(item -> new ReviewCoachDtos.Item(null,
                    item.topicKey(), item.kind(), item.text(), "", "", "", "SUCCEEDED", item.uncertainty(),
                    item.evidenceIds())).toList();
            actions = draft.actions().stream().map(item -> new ReviewCoachDtos.Item(null, item.topicKey(),
                    "ACTION", item.text(), item.rationale(), item.successCriterion(), item.methodId(),
                    "PROPOSED", "", item.evidenceIds())).toList();
            followups = draft.followUps().stream().map(item -> new ReviewCoachDtos.Item(item.actionId(), "",
                    "FOLLOW_UP", item.text(), "", "", "", "SUCCEEDED", "", item.evidenceIds())).toList();
        }
        return new ReviewCoachDtos.ReviewView(job.id(), job.period(), job.from(), job.to(), job.timezone(),
                job.state(), job.preview(), job.message(), job.createdAt(), job.finishedAt(),
                draft == null ? "" : draft.coverageNote(), observations, actions, followups, List.of());
    }

    private String json(Object value) {
        // If serialization fails, "{}" is stored as the result.
        try { return mapper.writeValueAsString(value); } catch (Exception exception) { return "{}"; }
    }

    private record Limits(int inputTokens, int outputTokens, int requestSeconds, int totalSeconds) {}
    /**
     * periods maps each evidence id to the chunk range it was captured in.
     */
    private record EvidenceSet(List<ReviewModels.Evidence> values, String coverage, Map<String, String> periods) {}
}
