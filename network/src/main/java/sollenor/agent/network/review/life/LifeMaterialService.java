/*
 * Gathers the material for one day's life review from the sources that the settings enable. Those
 * sources are journal fragments, recent user chat messages, recalled long-term memories, and
 * business or finance fact summaries. Alongside them it builds a coverage string recording what
 * was read and what was unavailable. collect limits journal and chat material to a window of
 * historyDays ending on the given day and skips anything later than the cutoff. Memory recall runs
 * after journal and chat collection because its query is built from their text. verify re-reads
 * each journal and chat material from its current source and throws on the first one that no
 * longer matches.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.memory.MemoryRecallPort;
import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.agents.review.ReviewGenerationRequest;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.SessionKind;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.network.record.model.RecordModels;
import sollenor.agent.network.record.service.RecordService;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.service.ReviewFactCollector;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads only the source boundaries enabled in the settings and re-checks
 * collected journal and chat materials against their current sources.
 */
@Service
public class LifeMaterialService {
    private final RecordService records;
    private final SessionCatalogService sessions;
    private final TranscriptService transcripts;
    private final CurrentUserProvider user;
    private final ReviewFactCollector facts;
    /**
     * Never null after construction, because a missing port is replaced by one that reports
     * NOT_CONFIGURED, and then appendHistoricalMemories adds nothing.
     */
    private final MemoryRecallPort memoryRecall;

    /**
     * Builds the service without a recall port by delegating with a port that always returns an
     * empty NOT_CONFIGURED result.
     */
    public LifeMaterialService(RecordService records, SessionCatalogService sessions,
                               TranscriptService transcripts, CurrentUserProvider user,
                               ReviewFactCollector facts) {
        this(records, sessions, transcripts, user, facts,
                request -> MemoryRecallPort.Result.empty(MemoryRecallPort.Status.NOT_CONFIGURED));
    }

    @Autowired
    public LifeMaterialService(RecordService records, SessionCatalogService sessions,
                               TranscriptService transcripts, CurrentUserProvider user,
                               ReviewFactCollector facts,
                               MemoryRecallPort memoryRecall) {
        this.records = records;
        this.sessions = sessions;
        this.transcripts = transcripts;
        this.user = user;
        this.facts = facts;
        this.memoryRecall = memoryRecall == null
                ? request -> MemoryRecallPort.Result.empty(MemoryRecallPort.Status.NOT_CONFIGURED)
                : memoryRecall;
    }

    /**
     * Result of collect; coverage holds every note joined with a full-width semicolon.
     */
    public record Collected(List<LifeReviewModels.Material> materials,
                            List<ReviewGenerationRequest.Evidence> facts, String coverage) {}

    /**
     * Materials of any kind other than JOURNAL or CHAT, such as HISTORICAL_MEMORY, pass without a
     * check. Transcripts are cached per session id for the duration of one call.
     */
    public void verify(LifeReviewModels.Settings settings, List<LifeReviewModels.Material> materials) {
        Map<String, List<TranscriptMessageDto>> cached = new HashMap<>();
        for (LifeReviewModels.Material material : materials) {
            if (material.kind().equals("JOURNAL")) {
                RecordModels.RecordEntry current = records.getReference(settings.owner(), material.sourceId());
                // Matching by prefix lets a 600-character excerpt of a longer record pass, but any
                // edit inside the excerpt or any change of date fails.
                if (!current.recordDate().toString().equals(material.occurredAt())
                        || !current.contentText().startsWith(material.text())) {
                    throw new IllegalArgumentException("复盘手记来源已变化");
                }
            } else if (material.kind().equals("CHAT")) {
                // The sourceId has the form sessionId:messageId as built by collect, and the limit
                // of 2 keeps any later colons inside the message id.
                String[] source = material.sourceId().split(":", 2);
                // A chat material fails if the owner is no longer the current user or its session
                // is no longer an active GENERAL session.
                if (source.length != 2 || !settings.owner().equals(user.currentUserId())
                        || sessions.listActive().stream().noneMatch(value ->
                        value.id().equals(source[0]) && value.kind() == SessionKind.GENERAL)) {
                    throw new IllegalArgumentException("复盘聊天范围已变化");
                }
                // Only the 24 most recent transcript messages are searched, so a message that has
                // since dropped out of that tail can no longer be verified.
                boolean valid = cached.computeIfAbsent(source[0], id -> transcripts.recent(id, 24))
                        .stream().anyMatch(message -> message.id().equals(source[1])
                        && message.role() == TranscriptMessageDto.MessageRole.USER
                        && message.content().startsWith(material.text()));
                if (!valid) throw new IllegalArgumentException("复盘聊天来源不可核对");
            }
        }
    }

    public Collected collect(LifeReviewModels.Settings settings, LocalDate day, Instant cutoff) {
        List<LifeReviewModels.Material> materials = new ArrayList<>();
        List<ReviewGenerationRequest.Evidence> summaries = new ArrayList<>();
        List<String> coverage = new ArrayList<>();
        // ZoneId.of throws on an invalid timezone before any source is read.
        ZoneId zone = ZoneId.of(settings.timezone());
        // The window includes both ends: with historyDays 7, from is six days before day, and with
        // historyDays 1, from equals day.
        LocalDate from = day.minusDays(settings.historyDays() - 1L);
        if (settings.sources().contains("JOURNAL")) {
            try {
                for (RecordModels.JournalFragment item : records.journalFragments(settings.owner(), from, day)) {
                    // Fragments updated after the cutoff are left out, so the material reflects
                    // the state at the cutoff.
                    if (item.updatedAt().isAfter(cutoff)) continue;
                    materials.add(new LifeReviewModels.Material("journal-" + item.id(), "JOURNAL",
                            item.id(), item.recordDate().toString(), item.text(), item.truncated()));
                }
                coverage.add("手记：归属日范围内最多八条，每条六百字符；日期为用户指定归属日");
            } catch (RuntimeException unavailable) {
                coverage.add("手记读取不可用，不能当作无记录");
            }
        }
        if (settings.sources().contains("CHAT")) {
            // This check sits outside the try, so an owner mismatch aborts the whole collect call
            // instead of adding a note.
            if (!settings.owner().equals(user.currentUserId())) {
                throw new IllegalArgumentException("聊天用户范围不匹配");
            }
            try {
                // Takes the five most recently updated GENERAL sessions.
                for (SessionSummaryDto session : sessions.listActive().stream()
                        .filter(value -> value.kind() == SessionKind.GENERAL)
                        .sorted(Comparator.comparing(SessionSummaryDto::updatedAt).reversed())
                        .limit(5).toList()) {
                    for (TranscriptMessageDto message : transcripts.recent(session.id(), 24)) {
                        // The cap of 20 counts every material added so far, journal ones included:
                        // after 8 journal fragments, at most 12 chat messages fit. Days are
                        // compared in the settings zone.
                        if (message.role() != TranscriptMessageDto.MessageRole.USER
                                || message.createdAt() == null || message.createdAt().isAfter(cutoff)
                                || message.createdAt().atZone(zone).toLocalDate().isBefore(from)
                                || message.createdAt().atZone(zone).toLocalDate().isAfter(day)
                                || materials.size() >= 20) continue;
                        String raw = message.content();
                        // occurredAt is the zoned date-time in the settings zone, and the
                        // truncated flag is set when the content exceeds 600 characters.
                        materials.add(new LifeReviewModels.Material("chat-" + message.id(), "CHAT",
                                session.id() + ":" + message.id(),
                                message.createdAt().atZone(zone).toString(),
                                raw.substring(0, Math.min(raw.length(), 600)),
                                raw.length() > 600));
                    }
                }
                coverage.add("聊天：最近五个普通会话，各扫描末尾2MiB及角色筛选前24条；仅用户原文，每条六百字符，合计最多二十条；仅部分近期记录");
            } catch (RuntimeException unavailable) {
                coverage.add("聊天读取不可用，不能当作无互动");
            }
        }
        // Memory recall runs only when journal or chat is enabled, and a failure is recorded but
        // never discards the recent material.
        if (settings.sources().contains("JOURNAL") || settings.sources().contains("CHAT")) {
            try {
                appendHistoricalMemories(settings, materials, coverage);
            } catch (RuntimeException unavailable) {
                coverage.add("长期记忆召回暂不可用，不影响近期原文读取");
            }
        }
        Set<String> domains = new HashSet<>();
        if (settings.sources().contains("BUSINESS")) domains.addAll(Set.of("TODO", "STUDY"));
        if (settings.sources().contains("FINANCE")) domains.add("FINANCE");
        if (!domains.isEmpty()) {
            // Facts cover only the single day, not the whole history window.
            ReviewFactCollector.Collected collected =
                    facts.collect(settings.owner(), day, day, zone, domains);
            int index = 0;
            // At most 24 facts are kept, numbered fact-0 upward in the collector's order, with
            // values rendered as decimal strings.
            for (ReviewModels.Fact fact : collected.facts().stream().limit(24).toList()) {
                summaries.add(new ReviewGenerationRequest.Evidence("fact-" + index++,
                        fact.domain(), fact.metricKey(), Long.toString(fact.value()), fact.unit(),
                        fact.currency(), day.toString(), "截至采集时已记录数值，不代表完整自然日",
                        cutoff.toString()));
            }
            // Every source state reported by the collector is noted, even for facts cut by the
            // limit.
            collected.sources().forEach(source -> coverage.add(source.domain() + ":" + source.state()));
        }
        coverage.add("窗口=" + from + "至" + day + "；时区=" + zone + "；截止=" + cutoff
                + "；无记录不代表没有发生；过去的表达不代表当前观点");
        // The copies make the returned lists unmodifiable.
        return new Collected(List.copyOf(materials), List.copyOf(summaries),
                String.join("；", coverage));
    }

    private void appendHistoricalMemories(LifeReviewModels.Settings settings,
                                          List<LifeReviewModels.Material> materials,
                                          List<String> coverage) {
        // The query joins material texts with newlines and stops adding once it reaches 300
        // characters. For example, texts of 250 and 200 characters give 451 characters, which are
        // then cut to 300 and stripped.
        if (materials.isEmpty()) return;
        StringBuilder queryBuilder = new StringBuilder();
        for (LifeReviewModels.Material material : materials) {
            if (queryBuilder.length() >= 300) break;
            if (!queryBuilder.isEmpty()) queryBuilder.append('\n');
            queryBuilder.append(material.text());
        }
        String query = queryBuilder.substring(0, Math.min(queryBuilder.length(), 300)).strip();
        if (query.isBlank()) return;
        MemoryRecallPort.Result recalled = memoryRecall.recall(new MemoryRecallPort.Request(
                settings.owner(), query, 400, 3, MemorySourceRegistry.Channel.DESKTOP,
                () -> false));
        // A null result, any non-SUCCESS status, or no fragments adds nothing, and no coverage
        // note is written.
        if (recalled == null || recalled.status() != MemoryRecallPort.Status.SUCCESS
                || recalled.fragments().isEmpty()) return;
        int added = 0;
        for (MemoryRecallPort.Fragment fragment : recalled.fragments()) {
            // A fragment is skipped when stillCurrent reports false, and the loop stops adding
            // after three.
            if (!fragment.stillCurrent().getAsBoolean() || added >= 3) continue;
            // After the prefix is removed, the source is split on the first '@'. So "x@y" gives
            // sourceId x and occurredAt y, text without '@' gives an empty occurredAt, and a blank
            // id falls back to memory-N.
            String rawSource = fragment.source() == null ? "" :
                    fragment.source().replaceFirst("^经历来源\\s+", "");
            String[] parts = rawSource.split("@", 2);
            String sourceId = parts[0].isBlank() ? "memory-" + (added + 1) : parts[0];
            String occurredAt = parts.length == 2 ? parts[1] : "";
            String content = fragment.content() == null ? "" : fragment.content();
            // The id is prefixed with "memory-", so a fallback sourceId produces
            // "memory-memory-1".
            materials.add(new LifeReviewModels.Material("memory-" + sourceId,
                    "HISTORICAL_MEMORY", sourceId, occurredAt,
                    content.substring(0, Math.min(content.length(), 600)),
                    content.length() > 600));
            added++;
        }
        if (added > 0) coverage.add("长期记忆：按已授权经历召回最多三条关联历史原文");
    }
}
