/*
 * Gathers evidence of a user's recent activity from review records, journal fragments and chat
 * message timestamps. lastInteractionAt takes the latest time across these sources for idle
 * detection, while suggestHabit buckets chat timestamps by local hour to propose a daily review
 * hour. Both rely on userChatTimestamps, which yields nothing for anyone but the current user.
 * Runtime failures in records or chat lookups are swallowed, so an unreadable source only shrinks
 * the evidence.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.SessionKind;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.network.record.service.RecordService;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LifeActivityService {
    /**
     * A suggestion needs at least 3 distinct local dates within the 14-day window and at least 5
     * timestamps between 12:00 and 23:59.
     */
    private static final int WINDOW_DAYS = 14, MIN_ACTIVE_DAYS = 3, MIN_WINDOW_SAMPLES = 5;
    private final SessionCatalogService sessions;
    private final TranscriptService transcripts;
    private final CurrentUserProvider user;
    private final RecordService records;
    private final LifeReviewRepository repository;

    /** Latest user-originated activity for idle detection: review interactions, short records, and persisted chat timestamps. */
    public Optional<Instant> lastInteractionAt(String owner, ZoneId zone, Instant now) {
        var candidates = new java.util.ArrayList<Instant>();
        // Times after now are dropped so a future-dated entry cannot postpone idleness.
        repository.latestUserActivity(owner).filter(time -> !time.isAfter(now)).ifPresent(candidates::add);
        try {
            var today = now.atZone(zone).toLocalDate();
            // Covers today plus the six previous local dates, seven days in all.
            for (var item : records.journalFragments(owner, today.minusDays(6), today))
                if (item.updatedAt() != null && !item.updatedAt().isAfter(now)) candidates.add(item.updatedAt());
        } catch (RuntimeException ignored) {}
        for (var time : userChatTimestamps(owner, now.minus(Duration.ofDays(30)), now)) candidates.add(time);
        // Empty when no source produced a time.
        return candidates.stream().max(Comparator.naturalOrder());
    }

    /** Aggregate private chat timestamps to generate an explainable local reminder suggestion. */
    public LifeReviewDtos.HabitSuggestionView suggestHabit(String owner, String timezone, Instant now) {
        // A null or blank timezone falls back to Asia/Shanghai; an unknown zone id makes ZoneId.of
        // throw.
        var zone = ZoneId.of(timezone == null || timezone.isBlank() ? "Asia/Shanghai" : timezone);
        var from = now.minus(Duration.ofDays(WINDOW_DAYS));
        var counts = new int[24]; var dates = new HashSet<LocalDate>(); int samples = 0;
        for (var time : userChatTimestamps(owner, from, now)) {
            var zoned = time.atZone(zone); counts[zoned.getHour()]++; dates.add(zoned.toLocalDate()); samples++;
        }
        var histogram = new ArrayList<Integer>(24); int windowSamples = 0;
        // All 24 hours go into the histogram, but only hours 12 to 23 count toward the threshold;
        // 10 messages at 9:00 and 4 at 20:00 give 4 window samples and no suggestion.
        for (int h = 0; h < 24; h++) { histogram.add(counts[h]); if (h >= 12) windowSamples += counts[h]; }
        int activeDays = dates.size();
        if (activeDays < MIN_ACTIVE_DAYS || windowSamples < MIN_WINDOW_SAMPLES)
            return new LifeReviewDtos.HabitSuggestionView(false, null, samples, activeDays, WINDOW_DAYS, List.copyOf(histogram),
                "近 14 天统计到 " + activeDays + " 个活跃日、共 " + samples + " 次互动时间戳（需至少 3 个活跃日且 12—23 点不少于 5 次互动才生成作息建议）。");
        // Only hours 12 to 23 compete; with counts[14]=3 and counts[20]=3, hour 20 wins the tie
        // because it is in the evening band.
        int hour = 12; for (int h = 13; h <= 23; h++) if (counts[h] > counts[hour]
            || counts[h] == counts[hour] && preferEveningTieBreak(h, hour)) hour = h;
        var note = "基于近 " + WINDOW_DAYS + " 天 " + activeDays + " 个活跃日、共 " + samples + " 次互动时间戳统计（未读取聊天正文），"
            + "你在 " + hour + ":00 前后较为活跃，可一键采用为每日复盘与提醒时间。";
        return new LifeReviewDtos.HabitSuggestionView(true, hour, samples, activeDays, WINDOW_DAYS, List.copyOf(histogram), note);
    }

    /** When two hours tie, prefer an evening window, then the later hour. */
    private boolean preferEveningTieBreak(int candidate, int current) {
        // The evening band is 18 to 22 inclusive, so 23 loses a tie to 20 but beats 13.
        boolean candidateEvening = candidate >= 18 && candidate <= 22;
        boolean currentEvening = current >= 18 && current <= 22;
        if (candidateEvening != currentEvening) return candidateEvening;
        return candidate > current;
    }

    private List<Instant> userChatTimestamps(String owner, Instant from, Instant to) {
        // Any owner other than the current user yields an empty list, so suggestHabit reports zero
        // samples for them.
        if (owner == null || !owner.equals(user.currentUserId())) return List.of();
        var timestamps = new java.util.ArrayList<Instant>();
        try {
            // Only count user message timestamps from the ten most recently updated general (GENERAL) chat sessions.
            var generalSessions = sessions.listActive().stream().filter(s -> s.kind() == SessionKind.GENERAL)
                .sorted(Comparator.comparing(SessionSummaryDto::updatedAt).reversed()).limit(10).toList();
            // Only the 48 most recent messages per session are read, so older user messages inside
            // the window can be missed; both window bounds are inclusive.
            for (var session : generalSessions) for (TranscriptMessageDto message : transcripts.recent(session.id(), 48))
                if (message.role() == TranscriptMessageDto.MessageRole.USER && message.createdAt() != null
                    && !message.createdAt().isBefore(from) && !message.createdAt().isAfter(to)) timestamps.add(message.createdAt());
        } catch (RuntimeException ignored) {}
        return timestamps;
    }
}
