/*
 * Exercises SessionCatalogService and TranscriptService against a temporary storage root. The
 * clock advances one minute per read, so every timestamp differs and ordering is predictable. The
 * first test covers newest-first listing, channel filters, migration, companion reuse and the
 * refusal of archived or unknown sessions. The second covers pairing a turn's messages, the recent
 * tail and the rejection of a path-like session id.
 */
package sollenor.agent.agents.session;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.session.dto.SessionChannel;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageRole;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageStatus;
import sollenor.agent.agents.storage.AgentStorageProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionCatalogServiceTest {

    @TempDir
    Path root;

    /** A clock one minute further at every read. */
    private final Clock clock = new Clock() {
        // The first reading is 00:01, because instant adds the minute before returning.
        private Instant now = Instant.parse("2026-01-01T00:00:00Z");

        @Override
        public ZoneOffset getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(java.time.ZoneId zone) {
            return this;
        }

        // synchronized so that concurrent readers still each get a distinct minute.
        @Override
        public synchronized Instant instant() {
            now = now.plus(Duration.ofMinutes(1));
            return now;
        }
    };

    @Test
    void activeSessionsComeNewestFirstByChannelAndArchivedOnesAreRefused() throws Exception {
        AgentStorageProperties storage = new AgentStorageProperties(root);
        SessionCatalogService sessions = new SessionCatalogService(storage, new CurrentUserProvider("local"), clock);
        // create reads the clock twice, so older gets 00:01 and 00:02, feishu 00:03 and 00:04, and
        // newer 00:05 and 00:06. touch then sets older's updatedAt to 00:07, which puts it first.
        SessionSummaryDto older = sessions.createDesktopSession();
        SessionSummaryDto feishu = sessions.createFeishuSession();
        SessionSummaryDto newer = sessions.createDesktopSession();
        sessions.touch(older.id(), "back again");

        assertThat(sessions.listActive()).extracting(SessionSummaryDto::id).containsExactly(older.id(), newer.id(), feishu.id());
        assertThat(sessions.listActive(SessionChannel.DESKTOP)).extracting(SessionSummaryDto::id).containsExactly(older.id(), newer.id());
        sessions.migrateFeishuSessions(Set.of(newer.id()));
        assertThat(sessions.getChannel(newer.id())).isEqualTo(SessionChannel.FEISHU);
        // The first call finds no FEISHU session with the companion title and creates one; the
        // second returns that same session, which is neither feishu nor newer.
        assertThat(sessions.resolveOrCreateCompanionSession(true).id())
                .isEqualTo(sessions.resolveOrCreateCompanionSession(true).id()).isNotIn(feishu.id(), newer.id());

        Path catalog = root.resolve("sessions/local/catalog.json");
        // The catalog keeps creation order, so the first ACTIVE in the file is older's status and
        // only that session becomes archived.
        Files.writeString(catalog, Files.readString(catalog).replaceFirst("\"ACTIVE\"", "\"ARCHIVED\""));
        assertThatThrownBy(() -> sessions.requireActive(older.id())).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> sessions.requireActive("missing")).isInstanceOf(IllegalArgumentException.class);
        assertThat(sessions.listActive()).extracting(SessionSummaryDto::id).doesNotContain(older.id());
    }

    @Test
    void aMemoryTurnPairsTheUserMessageWithItsAnswer() {
        TranscriptService transcripts = new TranscriptService(new AgentStorageProperties(root), new CurrentUserProvider("local"), clock);
        transcripts.append("s1", "t1", MessageRole.USER, "question", MessageStatus.COMPLETED);
        transcripts.append("s1", "t2", MessageRole.USER, "other", MessageStatus.COMPLETED);
        // The answer for t1 comes after an unrelated t2 message; readMemoryTurn still pairs it by
        // turn id and keeps its FAILED status.
        transcripts.append("s1", "t1", MessageRole.ASSISTANT, "answer", MessageStatus.FAILED);

        TranscriptService.TurnSnapshot turn = transcripts.readMemoryTurn("s1", "t1");
        assertThat(turn.user().content()).isEqualTo("question");
        assertThat(turn.assistant().status()).isEqualTo(MessageStatus.FAILED);
        assertThat(transcripts.readMemoryTurn("s1", "t3").user()).isNull();
        // recent returns the last two lines in file order, oldest first.
        assertThat(transcripts.recent("s1", 2)).extracting(message -> message.content()).containsExactly("other", "answer");
        // The path-like id fails the session id pattern before any file is touched.
        assertThatThrownBy(() -> transcripts.list("../escape")).isInstanceOf(IllegalArgumentException.class);
    }
}
