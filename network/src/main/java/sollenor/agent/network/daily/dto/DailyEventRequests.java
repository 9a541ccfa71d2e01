/*
 * Groups the immutable request records for creating to-do, schedule, expense and journal entries
 * and for marking a to-do complete. Each record carries only data, with no checks, so any
 * validation happens wherever the records are consumed.
 */
package sollenor.agent.network.daily.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

public final class DailyEventRequests {
    /**
     * The private constructor stops instances, so this class serves only as a namespace for the
     * nested records.
     */
    private DailyEventRequests() {}

    public record CreateTodoRequest(
            LocalDate eventDate,
            String title,
            String time,
            String priority,
            String recurrence,
            Integer recurrenceWeekday,
            Integer recurrenceMonthDay) {}

    public record CreateScheduleRequest(
            LocalDate eventDate,
            String title,
            String startTime,
            String endTime,
            String location,
            String timezone) {}

    public record CreateExpenseRequest(
            LocalDate eventDate,
            String category,
            String note,
            BigDecimal amount,
            String time,
            String currency) {}

    public record CreateJournalRequest(
            LocalDate eventDate,
            String title,
            String body,
            String mood) {}

    /**
     * completed and expectedVersion are primitives, so unlike the boxed Integer fields above they
     * can never be null.
     */
    public record TodoCompletionRequest(boolean completed, int expectedVersion, LocalDate occurrenceDate) {}
}
