package sollenor.agent.network.automation.dto;

import java.time.Instant;
import java.util.List;

public final class AutomationDtos {
    /**
     * Holder for automation records; never instantiated.
     */
    private AutomationDtos() {}

    /** An owner's automation tasks and runs as the task stream sends them. */
    public record Snapshot(List<Task> tasks, List<Run> runs, boolean activityOnly) {
        public Snapshot withActivityOnly(boolean activityOnly) {
            return new Snapshot(tasks, runs, activityOnly);
        }
    }

    /** time is the local time of day (HH:mm) in timezone; nextRunAt the next planned instant. */
    public record Task(String id, String title, String kind, String content, String timezone, String time,
                       boolean expense, boolean todo, boolean study, String mailTemplate, boolean aiReview,
                       Instant nextRunAt) {}

    /**
     * A new task. kind DAILY_REPORT, WEEKLY_REPORT (Mondays), MONTHLY_REPORT (the 1st) or REMINDER
     * (every day, its mail is content); mailTemplate defaults to "paper"; aiReview asks for the
     * long-term review section in report mails.
     */
    public record CreateTaskRequest(String title, String kind, String content, String timezone, String time,
                                    boolean expense, boolean todo, boolean study, String mailTemplate, boolean aiReview) {}

    /** emailQueuedAt is null until the mail is handed on. */
    public record Run(String id, String taskId, String title, String emailStatus, Instant emailQueuedAt, String error) {}
}
