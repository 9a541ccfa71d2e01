/*
 * Builds the companion's learning input for one owner over the seven local days ending today in
 * the given zone. Each enabled source fills its own list of short clipped lines. A failing chat or
 * journal read empties just that list, and a failing habit suggestion leaves it null. The six
 * lists are joined into a fingerprint, and everything is returned as an immutable
 * CollectedMaterial with an empty profile text.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.SessionKind;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.network.record.service.RecordService;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.service.ReviewFactCollector;
import sollenor.agent.network.review.service.ReviewGoalService;
import sollenor.agent.network.review.service.ReviewPolicy;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Gathers what the companion learns from: the last seven local days of the sources the life
 * review settings allow (chat, journal, goals, to-dos and study, finance) and the active-hour
 * statistics. A source that cannot be read is left out.
 */
@Component
@RequiredArgsConstructor
public class LifeCompanionCollector {
    /**
     * DAYS is the window length, ITEMS caps the sessions read, the chat lines and the journal
     * lines, and CLIP is the maximum characters per line.
     */
    private static final int DAYS = 7, ITEMS = 5, CLIP = 80;
    private final LifeReviewRepository repository;
    private final SessionCatalogService sessions;
    private final TranscriptService transcripts;
    private final CurrentUserProvider user;
    private final RecordService records;
    private final ReviewGoalService goals;
    private final ReviewFactCollector facts;
    private final LifeActivityService activity;

    /** Lists are newest first; the habit suggestion is null when it cannot be computed. */
    public record CollectedMaterial(String profileText, List<String> chats, List<String> journals,
            List<String> activeGoals, List<String> todos, List<String> studyLogs, List<String> financeSummary,
            LifeReviewDtos.HabitSuggestionView habitSuggestion, String fingerprint) {
    }

    public CollectedMaterial collect(String owner, ZoneId zone, Instant now) {
        Set<String> sources = repository.settings(owner).sources();
        LocalDate today = now.atZone(zone).toLocalDate();
        // Six days back, so the range from..today inclusive spans DAYS = 7 local dates.
        LocalDate from = today.minusDays(DAYS - 1L);
        List<String> chats = new ArrayList<>(), journals = new ArrayList<>(), activeGoals = new ArrayList<>();
        List<String> todos = new ArrayList<>(), studyLogs = new ArrayList<>(), finance = new ArrayList<>();
        // Chat is read only when the owner is the current user, since listActive takes no owner.
        if (sources.contains("CHAT") && owner.equals(user.currentUserId())) {
            try {
                // Takes the five most recently updated GENERAL sessions and up to 24 recent
                // messages from each. It keeps user messages with a known time that is not after
                // now and falls on or after from in the zone, then keeps the five newest overall.
                sessions.listActive().stream().filter(session -> session.kind() == SessionKind.GENERAL)
                        .sorted(Comparator.comparing(SessionSummaryDto::updatedAt).reversed()).limit(ITEMS)
                        .flatMap(session -> transcripts.recent(session.id(), 24).stream())
                        .filter(message -> message.role() == TranscriptMessageDto.MessageRole.USER
                                && message.createdAt() != null && !message.createdAt().isAfter(now)
                                && !message.createdAt().atZone(zone).toLocalDate().isBefore(from))
                        .sorted(Comparator.comparing(TranscriptMessageDto::createdAt).reversed()).limit(ITEMS)
                        .forEach(message -> chats.add(clip(message.content())));
            } catch (RuntimeException unavailable) {
                // Clearing drops lines that were already added before the failure, so the list is
                // all or nothing.
                chats.clear();
            }
        }
        if (sources.contains("JOURNAL")) {
            try {
                // The re-sort by date is stable, so the service's order holds within one date. At
                // most five of its up to eight fragments are kept, each prefixed with its ISO
                // date.
                records.journalFragments(owner, from, today).stream()
                        .sorted(Comparator.comparing(fragment -> fragment.recordDate(), Comparator.reverseOrder()))
                        .limit(ITEMS).forEach(fragment -> journals.add(fragment.recordDate() + " " + clip(fragment.text())));
            } catch (RuntimeException unavailable) {
                journals.clear();
            }
        }
        if (sources.contains("GOALS")) {
            goals.list(owner).stream().filter(goal -> "ACTIVE".equals(goal.state()))
                    .forEach(goal -> activeGoals.add(clip(goal.title())));
        }
        Set<String> domains = new HashSet<>();
        if (sources.contains("BUSINESS")) domains.addAll(Set.of("TODO", "STUDY"));
        if (sources.contains("FINANCE")) domains.add("FINANCE");
        if (!domains.isEmpty()) {
            // One fact query covers every selected domain.
            List<ReviewModels.Fact> values = facts.collect(owner, from, today, zone, domains).facts();
            // value sums all facts with the given domain and key, so a missing metric reads as 0
            // and its line is skipped.
            long todoTotal = value(values, "TODO", "occurrences"), todoDone = value(values, "TODO", "completed");
            if (todoTotal > 0) todos.add("近" + DAYS + "天待办 " + todoTotal + " 项，已完成 " + todoDone + " 项");
            long sessionsCount = value(values, "STUDY", "sessions");
            // Duration is divided by 60 with integer division: 5400 shows as 90, and 59 as 0.
            if (sessionsCount > 0) studyLogs.add("近" + DAYS + "天学习 " + sessionsCount + " 次，共 "
                    + value(values, "STUDY", "duration") / 60 + " 分钟，覆盖 " + value(values, "STUDY", "study_days") + " 天");
            // Each expense fact gives one line. Its value is read as an amount in hundredths, so
            // 12345 prints as 123.45.
            values.stream().filter(fact -> "FINANCE".equals(fact.domain()) && "expense".equals(fact.metricKey()))
                    .forEach(fact -> finance.add("近" + DAYS + "天支出 " + BigDecimal.valueOf(fact.value(), 2).toPlainString()
                            + " " + fact.currency()));
        }
        LifeReviewDtos.HabitSuggestionView habit;
        try {
            habit = activity.suggestHabit(owner, zone.getId(), now);
        } catch (RuntimeException unavailable) {
            habit = null;
        }
        // Only the six lists enter the fingerprint, joined by | within a list and by newlines
        // between lists. The habit suggestion and the profile text are left out, so a changed
        // habit alone keeps the same fingerprint.
        String fingerprint = ReviewPolicy.fingerprint(String.join("\n", List.of(String.join("|", chats),
                String.join("|", journals), String.join("|", activeGoals), String.join("|", todos),
                String.join("|", studyLogs), String.join("|", finance))));
        return new CollectedMaterial("", List.copyOf(chats), List.copyOf(journals), List.copyOf(activeGoals),
                List.copyOf(todos), List.copyOf(studyLogs), List.copyOf(finance), habit, fingerprint);
    }

    private static long value(List<ReviewModels.Fact> values, String domain, String metricKey) {
        return values.stream().filter(fact -> domain.equals(fact.domain()) && metricKey.equals(fact.metricKey()))
                .mapToLong(ReviewModels.Fact::value).sum();
    }

    private static String clip(String text) {
        // Null becomes empty. After stripping, whitespace runs collapse to one space, so "  a\n\n
        // b " becomes "a b"; the result is then cut to 80 characters.
        String value = text == null ? "" : text.strip().replaceAll("\\s+", " ");
        return value.length() > CLIP ? value.substring(0, CLIP) : value;
    }
}
