/*
 * Reads one day of the owner's calendar. A single query takes the rows dated that day plus
 * recurring to-dos that started earlier, left-joined to that date's completion. The row mapper
 * keeps a row only when its recurrence rule hits the day and turns its kind into the matching
 * details. getTodoOccurrences reuses getDay and keeps only the to-dos.
 */
package sollenor.agent.network.daily.service;

import sollenor.agent.network.daily.model.DailyEventModels.DailyEvent;
import sollenor.agent.network.daily.model.DailyEventModels.Day;
import sollenor.agent.network.daily.model.DailyEventModels.EventDetails;
import sollenor.agent.network.daily.model.DailyEventModels.ExpenseDetails;
import sollenor.agent.network.daily.model.DailyEventModels.JournalDetails;
import sollenor.agent.network.daily.model.DailyEventModels.ScheduleDetails;
import sollenor.agent.network.daily.model.DailyEventModels.TodoDetails;
import sollenor.agent.network.daily.model.DailyEventModels.TodoOccurrence;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads the daily calendar (table daily_event); its rows are written by the rest of the program.
 */
@Service
@RequiredArgsConstructor
public class DailyEventService {
    private final JdbcTemplate jdbc;

    /**
     * The day's own events plus every recurring to-do that falls on it from its first date on:
     * daily ones every day, weekly ones on their weekday, monthly ones on their day of the month
     * (the month's last day when it is shorter). A to-do counts as completed on the day when its
     * occurrence of that date is in daily_todo_completion.
     */
    public Day getDay(String owner, LocalDate day) {
        // Dates are compared as ISO strings, whose text order matches date order. Parameters: the
        // first date feeds the completion join, then owner and the date twice. Untimed rows sort
        // last, and id breaks ties.
        List<DailyEvent> events = jdbc.query("""
                SELECT e.*, c.completed_at FROM daily_event e
                LEFT JOIN daily_todo_completion c ON c.event_id = e.id AND c.occurrence_date = ?
                WHERE e.owner_id = ? AND (e.event_date = ?
                  OR (e.kind = 'todo' AND LOWER(e.recurrence) IN ('daily', 'weekly', 'monthly') AND e.event_date < ?))
                ORDER BY e.event_time IS NULL, e.event_time, e.id
                """, (rs, i) -> fallsOn(rs, day) ? event(rs, day) : null, day.toString(), owner, day.toString(), day.toString());
        // Rows rejected by fallsOn come back as null from the mapper and are dropped here, keeping
        // the query's order.
        return new Day(day, events.stream().filter(Objects::nonNull).toList());
    }

    public List<TodoOccurrence> getTodoOccurrences(String owner, LocalDate date) {
        return getDay(owner, date).events().stream()
                .filter(event -> event.details() instanceof TodoDetails)
                .map(event -> {
                    TodoDetails todo = (TodoDetails) event.details();
                    return new TodoOccurrence(event.id(), date, event.title(), todo.recurrence(), todo.completed());
                }).toList();
    }

    private boolean fallsOn(ResultSet rs, LocalDate day) throws SQLException {
        LocalDate first = LocalDate.parse(rs.getString("event_date"));
        String recurrence = rs.getString("recurrence") == null ? "" : rs.getString("recurrence").toLowerCase(Locale.ROOT);
        // getInt returns 0 for SQL NULL, and 0 means unset; the rule then falls back to the first
        // date's weekday or day of the month. Weekdays run from 1 for Monday to 7 for Sunday.
        int weekday = rs.getInt("recurrence_weekday"), monthDay = rs.getInt("recurrence_month_day");
        return switch (recurrence) {
            case "weekly" -> day.getDayOfWeek().getValue() == (weekday == 0 ? first.getDayOfWeek().getValue() : weekday);
            // Example: a monthly to-do on the 31st falls on the 30th in a 30-day month and on the
            // 28th in a 28-day February.
            case "monthly" -> day.getDayOfMonth() == Math.min(monthDay == 0 ? first.getDayOfMonth() : monthDay, day.lengthOfMonth());
            // Daily and non-recurring rows always pass; the query admits a non-recurring row only
            // when it is dated the requested day.
            default -> true;
        };
    }

    private DailyEvent event(ResultSet rs, LocalDate day) throws SQLException {
        // A completion row for this date makes the to-do completed; its completed_at is an ISO
        // instant string.
        String completedAt = rs.getString("completed_at");
        // The amount is read as text and turned into BigDecimal, which keeps its decimal digits
        // exact.
        String amount = rs.getString("amount");
        EventDetails details = switch (rs.getString("kind")) {
            case "todo" -> new TodoDetails(rs.getString("event_time"), rs.getString("priority"), rs.getString("recurrence"),
                    completedAt != null, completedAt == null ? null : Instant.parse(completedAt));
            case "schedule" -> new ScheduleDetails(rs.getString("event_time"), rs.getString("end_time"), rs.getString("location"), rs.getString("timezone"));
            case "expense" -> new ExpenseDetails(rs.getString("category"), rs.getString("note"), amount == null ? null : new BigDecimal(amount),
                    rs.getString("event_time"), rs.getString("currency"));
            case "journal" -> new JournalDetails(rs.getString("body"), rs.getString("mood"));
            // An unknown kind aborts the whole query; when thrown during a request it becomes 409
            // through GlobalExceptionHandler.
            default -> throw new IllegalStateException("未知的日程类型");
        };
        // The event carries the requested day, not the row's first date, so a recurring to-do
        // shows on each day it falls.
        return new DailyEvent(rs.getString("id"), day, rs.getString("title"), details);
    }
}
