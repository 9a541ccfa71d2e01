package sollenor.agent.network.study.service;

import sollenor.agent.network.study.model.StudyModels.StudySession;
import sollenor.agent.network.study.model.StudyModels.StudyStatistics;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads study sessions (table study_session); its rows are written by the rest of the program.
 */
@Service
@RequiredArgsConstructor
public class StudyService {
    private final JdbcTemplate jdbc;
    private final Clock automationClock;

    /** Sessions that overlap the days from..to in zone, as stored (not clipped), by start. */
    public List<StudySession> getSessions(String owner, LocalDate from, LocalDate to, ZoneId zone) {
        return jdbc.query("""
                SELECT * FROM study_session WHERE owner_id = ? AND julianday(started_at) < julianday(?)
                  AND (ended_at IS NULL OR julianday(ended_at) > julianday(?))
                ORDER BY julianday(started_at), id
                """, (rs, i) -> new StudySession(rs.getString("id"), Instant.parse(rs.getString("started_at")),
                rs.getString("ended_at") == null ? null : Instant.parse(rs.getString("ended_at")), rs.getString("category"),
                rs.getString("location"), rs.getString("content")), owner, end(to, zone).toString(), start(from, zone).toString());
    }

    /**
     * Time is clipped to the days from..to, and a running session counts up to now. A session
     * counts once, on the day its clipped time starts; sessions left with no time are not counted.
     */
    public StudyStatistics getStatistics(String owner, LocalDate from, LocalDate to, ZoneId zone) {
        Instant start = start(from, zone), end = end(to, zone), now = automationClock.instant();
        long seconds = 0, sessions = 0;
        Set<LocalDate> days = new HashSet<>();
        for (StudySession session : getSessions(owner, from, to, zone)) {
            Instant begin = session.startedAt().isAfter(start) ? session.startedAt() : start;
            Instant close = session.endedAt() == null ? now : session.endedAt();
            if (close.isAfter(end)) close = end;
            if (!begin.isBefore(close)) continue;
            seconds += Duration.between(begin, close).getSeconds();
            sessions++;
            days.add(begin.atZone(zone).toLocalDate());
        }
        return new StudyStatistics(seconds, sessions, days.size());
    }

    private static Instant start(LocalDate day, ZoneId zone) { return day.atStartOfDay(zone).toInstant(); }

    private static Instant end(LocalDate day, ZoneId zone) { return day.plusDays(1).atStartOfDay(zone).toInstant(); }
}
