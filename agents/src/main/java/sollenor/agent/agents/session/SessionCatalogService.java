/*
 * Keeps the per-user list of chat sessions, with each one's channel, in one JSON file that is read
 * whole and rewritten whole on every change. Each public method is synchronized, so within one
 * instance a read-modify-write such as create, touch or migrateFeishuSessions cannot interleave
 * with another. Lookups throw IllegalArgumentException for unknown ids. Listings filter to ACTIVE
 * sessions sorted by newest update first. A channel's companion session is found by its fixed
 * title or created on demand, and all timestamps come from the injected clock.
 */
package sollenor.agent.agents.session;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.session.dto.SessionChannel;
import sollenor.agent.agents.session.dto.SessionKind;
import sollenor.agent.agents.session.dto.SessionStatus;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.agents.storage.JsonFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.stereotype.Service;

/**
 * The user's sessions and the channel each belongs to, kept in
 * {@code <storage root>/sessions/<user>/catalog.json}.
 */
@Service
public class SessionCatalogService {

    /**
     * JavaTimeModule lets Jackson read and write the Instant fields of SessionSummaryDto.
     */
    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());
    /**
     * The title that marks a companion session; resolveOrCreateCompanionSession matches it
     * exactly, so a session with any other title is never picked as the companion.
     */
    private static final String COMPANION_TITLE = "日常陪伴";

    private final AgentStorageProperties storage;
    private final CurrentUserProvider user;
    private final Clock clock;

    public SessionCatalogService(AgentStorageProperties storage, CurrentUserProvider user, Clock automationClock) {
        this.storage = storage;
        this.user = user;
        this.clock = automationClock;
    }

    /**
     * The stored row is the summary plus its channel; with swaps the summary and keeps the
     * channel, which touch relies on.
     */
    record Entry(SessionSummaryDto summary, SessionChannel channel) {
        Entry with(SessionSummaryDto next) {
            return new Entry(next, channel);
        }
    }

    /** Active sessions, most recently updated first. */
    public synchronized List<SessionSummaryDto> listActive() {
        // A null channel means no channel filter.
        return active(null);
    }

    public synchronized List<SessionSummaryDto> listActive(SessionChannel channel) {
        return active(channel);
    }

    /** The session, when it exists and is active; IllegalArgumentException otherwise. */
    public synchronized SessionSummaryDto requireActive(String sessionId) {
        // find throws first for an unknown id, so a missing session and an archived one both end
        // in IllegalArgumentException.
        SessionSummaryDto summary = find(sessionId).summary();
        if (summary.status() != SessionStatus.ACTIVE) {
            throw new IllegalArgumentException("会话已归档：" + sessionId);
        }
        return summary;
    }

    public synchronized SessionChannel getChannel(String sessionId) {
        return find(sessionId).channel();
    }

    public synchronized SessionSummaryDto createDesktopSession() {
        return create(SessionChannel.DESKTOP, "新对话");
    }

    public synchronized SessionSummaryDto createFeishuSession() {
        return create(SessionChannel.FEISHU, "飞书对话");
    }

    /** The newest active companion session of the channel, created when there is none. */
    public synchronized SessionSummaryDto resolveOrCreateCompanionSession(boolean feishuChannel) {
        SessionChannel channel = feishuChannel ? SessionChannel.FEISHU : SessionChannel.DESKTOP;
        // active sorts by updatedAt descending, so findFirst picks the most recently updated
        // companion session; create runs only when that channel has no active one.
        return active(channel).stream().filter(summary -> COMPANION_TITLE.equals(summary.title())).findFirst()
                .orElseGet(() -> create(channel, COMPANION_TITLE));
    }

    /** Records activity: the session moves to the top and shows the text as its preview. */
    public synchronized void touch(String sessionId, String text) {
        // Called for its exception alone: update by itself would rewrite the file unchanged and
        // report nothing for an unknown id.
        find(sessionId);
        String preview = text == null ? "" : text.strip();
        // Only the matching entry changes. The preview keeps at most 80 chars of the stripped
        // text, and updatedAt takes a fresh clock reading, which moves the session to the front of
        // active.
        update(entry -> entry.summary().id().equals(sessionId) ? entry.with(new SessionSummaryDto(
                entry.summary().id(), entry.summary().kind(), entry.summary().projectId(), entry.summary().title(),
                preview.length() > 80 ? preview.substring(0, 80) : preview, entry.summary().createdAt(),
                clock.instant(), entry.summary().status())) : entry);
    }

    /** Moves the sessions the Feishu ledgers name to the Feishu channel. */
    public synchronized void migrateFeishuSessions(Set<String> sessionIds) {
        // Ids absent from the catalog are ignored, and the summary, including updatedAt, is left
        // unchanged.
        update(entry -> sessionIds.contains(entry.summary().id()) ? new Entry(entry.summary(), SessionChannel.FEISHU) : entry);
    }

    private List<SessionSummaryDto> active(SessionChannel channel) {
        return read().stream()
                .filter(entry -> entry.summary().status() == SessionStatus.ACTIVE)
                .filter(entry -> channel == null || entry.channel() == channel)
                .map(Entry::summary)
                .sorted(Comparator.comparing(SessionSummaryDto::updatedAt).reversed())
                .toList();
    }

    private Entry find(String sessionId) {
        return read().stream().filter(entry -> entry.summary().id().equals(sessionId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("会话不存在：" + sessionId));
    }

    /**
     * createdAt and updatedAt each read the clock separately, so with a clock that moves between
     * reads the two differ.
     */
    private SessionSummaryDto create(SessionChannel channel, String title) {
        SessionSummaryDto summary = new SessionSummaryDto(UUID.randomUUID().toString(), SessionKind.GENERAL, null,
                title, "", clock.instant(), clock.instant(), SessionStatus.ACTIVE);
        List<Entry> entries = new ArrayList<>(read());
        entries.add(new Entry(summary, channel));
        write(entries);
        return summary;
    }

    /**
     * Applies change to every entry and rewrites the file, keeping entry order.
     */
    private void update(UnaryOperator<Entry> change) {
        write(read().stream().map(change).toList());
    }

    /**
     * Resolved on each call from the current user id, so each user has a catalog of their own.
     */
    private Path file() {
        return storage.getSessionDirectory(user.currentUserId()).resolve("catalog.json");
    }

    private List<Entry> read() {
        try {
            // A missing file reads as an empty catalog; the first create then writes the file.
            return Files.exists(file()) ? JSON.readValue(file().toFile(), new TypeReference<List<Entry>>() { }) : List.of();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private void write(List<Entry> entries) {
        try {
            // JsonFiles writes a temporary file and then moves it over, so a failed write leaves
            // the previous catalog in place.
            JsonFiles.write(JSON, file(), entries);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
