/*
 * Stores each session's messages as JSON lines in a per-user file and reads them back. append
 * builds a message with a fresh random id and the clock's instant, then appends one line. list
 * parses every non-blank line in file order, and recent and readMemoryTurn are built on list.
 * Every path goes through file, which rejects session ids outside a short pattern of letters,
 * digits and hyphens.
 */
package sollenor.agent.agents.session;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageRole;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageStatus;
import sollenor.agent.agents.storage.AgentStorageProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.stereotype.Service;

/**
 * Session transcripts: one append-only file per session,
 * {@code <storage root>/sessions/<user>/<session id>.jsonl}, a message a line.
 */
@Service
public class TranscriptService {

    /**
     * JavaTimeModule lets Jackson write and read each message's createdAt Instant.
     */
    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());

    private final AgentStorageProperties storage;
    private final CurrentUserProvider user;
    private final Clock clock;

    public TranscriptService(AgentStorageProperties storage, CurrentUserProvider user, Clock automationClock) {
        this.storage = storage;
        this.user = user;
        this.clock = automationClock;
    }

    /** The user message of a turn and the assistant answer to it; either may be null. */
    public record TurnSnapshot(TranscriptMessageDto user, TranscriptMessageDto assistant) {
    }

    /**
     * A session with no file yet has an empty transcript; a line that fails to parse fails the
     * whole read with UncheckedIOException.
     */
    public synchronized List<TranscriptMessageDto> list(String sessionId) {
        Path file = file(sessionId);
        if (!Files.exists(file)) {
            return List.of();
        }
        try {
            List<TranscriptMessageDto> messages = new ArrayList<>();
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank()) {
                    messages.add(JSON.readValue(line, TranscriptMessageDto.class));
                }
            }
            return messages;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The last messages, oldest first. */
    public synchronized List<TranscriptMessageDto> recent(String sessionId, int limit) {
        List<TranscriptMessageDto> messages = list(sessionId);
        // Returns a view of the tail: with three messages and limit 2 it is subList(1, 3), and a
        // limit above the size returns every message.
        return messages.subList(Math.max(0, messages.size() - limit), messages.size());
    }

    public synchronized TurnSnapshot readMemoryTurn(String sessionId, String turnId) {
        TranscriptMessageDto question = null;
        TranscriptMessageDto answer = null;
        // If a turn has several user messages or several others, the last one in file order wins;
        // any role other than USER counts as the answer. An unknown turn id gives both null.
        for (TranscriptMessageDto message : list(sessionId)) {
            if (turnId.equals(message.turnId())) {
                if (message.role() == MessageRole.USER) {
                    question = message;
                } else {
                    answer = message;
                }
            }
        }
        return new TurnSnapshot(question, answer);
    }

    /** A message the assistant sends on its own, as a turn of its own. */
    public TranscriptMessageDto appendProactiveAssistantMessage(String sessionId, String text) {
        // This method is not synchronized itself; the work happens in the synchronized append. A
        // fresh turn id makes the message a turn of its own.
        return append(sessionId, UUID.randomUUID().toString(), MessageRole.ASSISTANT, text, MessageStatus.COMPLETED);
    }

    public synchronized TranscriptMessageDto append(String sessionId, String turnId, MessageRole role, String content,
                                                    MessageStatus status) {
        // turnId comes from the caller, while the message id is a new random UUID.
        TranscriptMessageDto message = new TranscriptMessageDto(UUID.randomUUID().toString(), turnId, role, content,
                status, clock.instant());
        try {
            Path file = file(sessionId);
            // The per-user folder is created on the first message. CREATE with APPEND then starts
            // or extends the file by one newline-terminated line, which is the separator list
            // splits on.
            Files.createDirectories(file.getParent());
            Files.writeString(file, JSON.writeValueAsString(message) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return message;
    }

    private Path file(String sessionId) {
        // Only letters, digits and hyphens, 1 to 64 chars, are accepted, so an id such as
        // ../escape cannot leave the session folder; null is refused too.
        if (sessionId == null || !sessionId.matches("[A-Za-z0-9-]{1,64}")) {
            throw new IllegalArgumentException("会话 ID 无效");
        }
        return storage.getSessionDirectory(user.currentUserId()).resolve(sessionId + ".jsonl");
    }
}
