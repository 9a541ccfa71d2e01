package sollenor.agent.network.daily.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

public final class DailyEventModels {
    /**
     * Holder for the read models of the daily calendar; never instantiated.
     */
    private DailyEventModels() {}

    /** The events that fall on one day. */
    public record Day(LocalDate date, List<DailyEvent> events) {}

    /** A to-do, schedule, calendar expense or journal on one day; details tell the kind. */
    public record DailyEvent(String id, LocalDate date, String title, EventDetails details) {}

    public sealed interface EventDetails permits TodoDetails, ScheduleDetails, ExpenseDetails, JournalDetails {}

    /** completed and completedAt belong to the occurrence on the event's day. */
    public record TodoDetails(String time, String priority, String recurrence, boolean completed, Instant completedAt) implements EventDetails {}

    public record ScheduleDetails(String startTime, String endTime, String location, String timezone) implements EventDetails {}

    public record ExpenseDetails(String category, String note, BigDecimal amount, String time, String currency) implements EventDetails {}

    public record JournalDetails(String body, String mood) implements EventDetails {}

    /** One to-do as it falls on one date. */
    public record TodoOccurrence(String id, LocalDate date, String title, String recurrence, boolean completed) {}
}
