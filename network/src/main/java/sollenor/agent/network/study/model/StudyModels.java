package sollenor.agent.network.study.model;

import java.time.Instant;

public final class StudyModels {
    /**
     * Holder for the read models of study time; never instantiated.
     */
    private StudyModels() {}

    /** endedAt is null while the session still runs. */
    public record StudySession(String id, Instant startedAt, Instant endedAt, String category, String location, String content) {}

    public record StudyStatistics(long totalDurationSeconds, long sessionCount, long studyDays) {}
}
