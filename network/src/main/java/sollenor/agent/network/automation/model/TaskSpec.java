package sollenor.agent.network.automation.model;

import java.util.Set;

/**
 * An automation task as the report builder and mail renderer read it. kind DAILY_REPORT,
 * WEEKLY_REPORT or MONTHLY_REPORT makes a report over the enabled sources (expense, todo, study)
 * in the task's timezone (a zone id); any other kind is a reminder that sends content.
 */
public record TaskSpec(String title, String kind, String content, String timezone, boolean expense, boolean todo,
                       boolean study, MailTemplate mailTemplate) {
    private static final Set<String> REPORTS = Set.of("DAILY_REPORT", "WEEKLY_REPORT", "MONTHLY_REPORT");

    public boolean isReport() {
        return REPORTS.contains(kind);
    }

    public String reportLabel() {
        return switch (kind) {
            case "WEEKLY_REPORT" -> "周报";
            case "MONTHLY_REPORT" -> "月报";
            default -> "日报";
        };
    }
}
