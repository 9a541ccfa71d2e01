/*
 * Holds a report's current date range and the comparison range before it. completed derives both
 * from the planned instant's date in the given zone.
 */
package sollenor.agent.network.automation.service;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

public record ReportPeriod(
        LocalDate from,
        LocalDate to,
        LocalDate previousFrom,
        LocalDate previousTo
) {
    /**
     * Daily uses the planned date itself against the day before. Weekly takes the Monday on or
     * before that date, steps back one week, and covers Monday to Sunday, so a run on a Wednesday
     * reports the whole previous week. Monthly covers the whole previous month against the month
     * before it. Any other kind throws.
     */
    public static ReportPeriod completed(String kind, Instant planned, ZoneId zone) {
        var today = planned.atZone(zone).toLocalDate();
        return switch (kind) {
            case "DAILY_REPORT" -> new ReportPeriod(today, today, today.minusDays(1), today.minusDays(1));
            case "WEEKLY_REPORT" -> {
                var start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1);
                yield new ReportPeriod(start, start.plusDays(6), start.minusWeeks(1), start.minusDays(1));
            }
            case "MONTHLY_REPORT" -> {
                var start = today.withDayOfMonth(1).minusMonths(1);
                yield new ReportPeriod(start, start.plusMonths(1).minusDays(1),
                        start.minusMonths(1), start.minusDays(1));
            }
            default -> throw new IllegalArgumentException("报告周期不支持");
        };
    }

    public String currentLabel() {
        return label(from, to);
    }

    public String previousLabel() {
        return label(previousFrom, previousTo);
    }

    /**
     * A single-day range prints one date, and any longer range prints both ends.
     */
    private static String label(LocalDate from, LocalDate to) {
        return from.equals(to) ? from.toString() : from + " — " + to;
    }
}
