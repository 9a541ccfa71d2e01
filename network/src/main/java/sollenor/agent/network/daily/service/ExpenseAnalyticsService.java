package sollenor.agent.network.daily.service;

import sollenor.agent.network.finance.service.FinanceService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Spending of a period: the expense transactions of the asset accounts (source "finance") and the
 * older calendar expenses that no account holds (source "calendar").
 */
@Service
@RequiredArgsConstructor
public class ExpenseAnalyticsService {
    private final JdbcTemplate jdbc;
    private final FinanceService finance;

    /** from..to inclusive, by date and time; untimed entries last within a day. */
    public List<ExpenseEntry> reportExpenses(String owner, LocalDate from, LocalDate to) {
        List<ExpenseEntry> entries = new ArrayList<>(finance.getReportTransactions(owner, from, to).stream()
                .filter(row -> "expense".equals(row.transactionType()))
                .map(row -> new ExpenseEntry(row.date(), row.time(), row.category(), row.note(), row.amount(), row.currency(), "finance"))
                .toList());
        entries.addAll(jdbc.query("""
                SELECT event_date, event_time, category, note, amount, currency FROM daily_event
                WHERE owner_id = ? AND kind = 'expense' AND event_date BETWEEN ? AND ?
                """, (rs, i) -> new ExpenseEntry(LocalDate.parse(rs.getString("event_date")),
                rs.getString("event_time") == null ? null : LocalTime.parse(rs.getString("event_time")), rs.getString("category"),
                rs.getString("note"), new BigDecimal(rs.getString("amount")), rs.getString("currency"), "calendar"), owner, from.toString(), to.toString()));
        entries.sort(Comparator.comparing(ExpenseEntry::date).thenComparing(ExpenseEntry::time, Comparator.nullsLast(Comparator.naturalOrder())));
        return entries;
    }

    /** time may be null; source is "finance" (an account's expense) or "calendar". */
    public record ExpenseEntry(LocalDate date, LocalTime time, String category, String note, BigDecimal amount,
                               String currency, String source) {}
}
