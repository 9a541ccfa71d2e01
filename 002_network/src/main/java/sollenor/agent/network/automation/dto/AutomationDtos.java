package sollenor.agent.network.automation.dto;

import java.time.Instant;
import java.util.List;

public final class AutomationDtos {
    /**
     * Holder for automation records; never instantiated.
     */
    private AutomationDtos() {}

    /** An owner's automation runs as the task stream sends them. */
    public record Snapshot(List<Run> runs, boolean activityOnly) {
        public Snapshot withActivityOnly(boolean activityOnly) {
            return new Snapshot(runs, activityOnly);
        }
    }

    /** emailQueuedAt is null until the mail is handed on. */
    public record Run(String id, String emailStatus, Instant emailQueuedAt, String error) {}
}
