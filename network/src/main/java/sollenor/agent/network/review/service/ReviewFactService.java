/*
 * Builds, lists and reads fact snapshots for an owner. capture checks the review authorization and
 * validates the requested window against the clock and the history setting. It then has the
 * collector gather facts, fingerprints them, and saves inside a transaction only if the
 * authorization is still unchanged. list and get are read-only lookups that pass the current
 * instant to the repository.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.network.review.dto.ReviewDtos;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.repository.ReviewRepository;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 复盘快照生命周期：创建、列头与按需详情。
 *
 * <p>创建时校验采集期间授权与设置未发生变化，快照保留 180 天。
 */
@Service
@RequiredArgsConstructor
public class ReviewFactService {
    private final ReviewRepository repository;
    private final ReviewAuthorizationService authorization;
    private final ReviewFactCollector collector;
    private final PlatformTransactionManager transactions;
    private final Clock automationClock;

    /**
     * 在授权窗口内采集已结束自然日的事实并保存为快照。
     */
    public ReviewDtos.SnapshotView capture(String owner, ReviewDtos.CaptureRequest request) {
        ReviewPolicy.requireOwner(owner);
        // The authorization read here is the baseline compared inside the transaction below.
        ReviewAuthorizationService.Authorization before = authorization.requireEnabled(owner);
        if(request == null || request.from() == null || request.to() == null || request.timezone() == null) {
            throw new IllegalArgumentException("请提供有效的日期与时区");
        }
        ZoneId zone;
        try {
            // ZoneId.of throws a DateTimeException subtype for unknown or malformed ids, and this
            // turns it into an argument error.
            zone = ZoneId.of(request.timezone());
        } catch(DateTimeException exception) {
            throw new IllegalArgumentException("时区无效");
        }
        // Today is taken in the requested zone, so the window is judged in the caller's calendar,
        // not the server's.
        LocalDate today = automationClock.instant().atZone(zone).toLocalDate();
        // With today as D and historyDays 30, to must be at most D-1 and from at least D-30, and
        // the span is capped at seven inclusive days as in the collector.
        if(request.from().isAfter(request.to()) || !request.to().isBefore(today) || request.from().isBefore(today.minusDays(before.settings().historyDays())) || ChronoUnit.DAYS.between(request.from(), request.to()) >= 7) {
            throw new IllegalArgumentException("摘要仅支持授权窗口内最多 7 个已结束自然日");
        }
        // Collection runs before and outside the transaction.
        ReviewFactCollector.Collected collected = collector.collect(owner, request.from(), request.to(), zone, before.settings().domains());
        // 所有来源都不可用时不保存快照。
        if(collected.sources().stream().allMatch(status -> "UNAVAILABLE".equals(status.state()))) {
            throw new IllegalStateException("复盘数据来源暂不可用，请稍后重试");
        }
        Instant now = automationClock.instant();
        // The fingerprint covers the enabled domains and the text of the sorted facts and
        // statuses, so equal inputs give equal fingerprints.
        String fingerprint = ReviewPolicy.fingerprint("metric-v1\n" + ReviewPolicy.encode(before.settings().domains()) + "\n" + collected.facts() + "\n" + collected.sources());
        ReviewModels.FactSnapshot snapshot = new ReviewModels.FactSnapshot(UUID.randomUUID().toString(), owner, before.grant().id(), request.from(), request.to(), zone.getId(), now, 1, fingerprint, now.plus(Duration.ofDays(180)), collected.facts(), collected.sources());
        return new TransactionTemplate(transactions).execute(status -> {
            // This second read happens in the same transaction as the insert, so a change made
            // during collection is seen before anything is written.
            ReviewAuthorizationService.Authorization current = authorization.requireEnabled(owner);
            // 采集期间授权或设置的版本有变化时拒绝保存。
            if(!current.grant().id().equals(before.grant().id()) || current.grant().revision() != before.grant().revision() || current.settings().revision() != before.settings().revision()) {
                throw new IllegalArgumentException("采集期间授权或配置已变化，请重新操作");
            }
            String id = repository.insertSnapshot(snapshot);
            // The saved row is read back with the same instant and returned as the view; an empty
            // read-back throws and rolls back the insert.
            return ReviewDtos.SnapshotView.from(repository.snapshot(owner, id, now).orElseThrow(() -> new IllegalStateException("摘要保存失败")));
        });
    }

    @Transactional(readOnly = true)
    public List<ReviewDtos.SnapshotSummaryView> list(String owner, int limit) {
        ReviewPolicy.requireOwner(owner);
        if(limit < 1 || limit > 50) {
            throw new IllegalArgumentException("摘要查询数量必须为 1–50");
        }
        Instant now = automationClock.instant();
        return repository.snapshotHeaders(owner, limit, now).stream().map(ReviewDtos.SnapshotSummaryView::from).toList();
    }

    @Transactional(readOnly = true)
    public ReviewDtos.SnapshotView get(String owner, String id) {
        ReviewPolicy.requireOwner(owner);
        // The lookup is scoped to the owner and the current instant; an empty result throws an
        // argument error.
        return ReviewDtos.SnapshotView.from(repository.snapshot(owner, id, automationClock.instant()).orElseThrow(() -> new IllegalArgumentException("摘要不存在或已过期")));
    }
}
