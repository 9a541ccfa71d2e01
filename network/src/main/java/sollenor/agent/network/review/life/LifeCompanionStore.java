/*
 * Persists one JSON document per owner and reads it back on every call; nothing is cached. Each
 * mutator loads the document, builds a new CompanionState and saves it, all under the store's
 * monitor. Because Java monitors are reentrant, the nested load and save calls inside a
 * synchronized method take the same lock again. A missing file reads as the default state, and
 * reset deletes the file to return to it.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.agents.storage.JsonFiles;
import sollenor.agent.network.review.service.ReviewPolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.stereotype.Component;

/**
 * Keeps each owner's companion state (cognition, rhythm, desktop notices) in
 * {@code <storage root>/companion/<owner hash>.json}. Written by the learn worker and the life
 * worker alike, so every access is synchronized.
 */
@Component
public class LifeCompanionStore {
    /** Only the newest notices are kept. */
    private static final int MAX_NOTICES = 50;
    /**
     * Registers JavaTimeModule so the Instant fields can be read and written.
     */
    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());

    private final Path directory;

    public LifeCompanionStore(AgentStorageProperties storage) {
        this.directory = storage.getRootDirectory().resolve("companion");
    }

    public synchronized LifeCompanionModels.CompanionState load(String owner) {
        Path file = file(owner);
        if (!Files.exists(file)) {
            // The defaults are returned without writing a file: empty texts, busy hours 9 to 18,
            // companion off, zero unanswered and no notices.
            return new LifeCompanionModels.CompanionState(
                    new LifeCompanionModels.Cognition("", "", "", "", 9, 18, null),
                    new LifeCompanionModels.RhythmState(false, 0, false, "", null, "", null, null, null),
                    List.of());
        }
        try {
            // A read or parse failure surfaces as UncheckedIOException instead of falling back to
            // the defaults.
            return JSON.readValue(file.toFile(), LifeCompanionModels.CompanionState.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized LifeCompanionModels.CompanionState save(String owner, LifeCompanionModels.CompanionState state) {
        List<LifeCompanionModels.DesktopNotice> notices = state.desktopNotices();
        // Keeps the last 50 notices in list order: with 53 notices, subList(3, 53) drops the three
        // oldest. The trimmed state is what gets written and returned.
        LifeCompanionModels.CompanionState saved = new LifeCompanionModels.CompanionState(state.cognition(),
                state.rhythm(), List.copyOf(notices.subList(Math.max(0, notices.size() - MAX_NOTICES), notices.size())));
        try {
            JsonFiles.write(JSON, file(owner), saved);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saved;
    }

    public synchronized void appendDesktopNotice(String owner, String sessionId, String kind, String title,
            String text, Instant now) {
        LifeCompanionModels.CompanionState state = load(owner);
        List<LifeCompanionModels.DesktopNotice> notices = new ArrayList<>(state.desktopNotices());
        // The new notice gets a random id and goes last, so it survives the trim in save.
        notices.add(new LifeCompanionModels.DesktopNotice(UUID.randomUUID().toString(), sessionId, kind, title, text,
                now, false));
        save(owner, new LifeCompanionModels.CompanionState(state.cognition(), state.rhythm(), notices));
    }

    public synchronized void acknowledgeDesktopNotice(String owner, String noticeId) {
        LifeCompanionModels.CompanionState state = load(owner);
        // Even when no id matches, the file is rewritten, and a missing file is created with the
        // default state.
        save(owner, new LifeCompanionModels.CompanionState(state.cognition(), state.rhythm(),
                state.desktopNotices().stream().map(n -> n.id().equals(noticeId)
                        ? new LifeCompanionModels.DesktopNotice(n.id(), n.sessionId(), n.kind(), n.title(), n.text(),
                        n.createdAt(), true) : n).toList()));
    }

    public synchronized void reset(String owner) {
        try {
            Files.deleteIfExists(file(owner));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String owner) {
        // The file name comes from ReviewPolicy.fingerprint of the owner, not from the owner
        // string itself.
        return directory.resolve(ReviewPolicy.fingerprint(owner) + ".json");
    }
}
