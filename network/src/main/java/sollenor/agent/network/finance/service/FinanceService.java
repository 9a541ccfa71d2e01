package sollenor.agent.network.finance.service;

import sollenor.agent.network.finance.model.FinanceModels.FinanceAccount;
import sollenor.agent.network.finance.model.FinanceModels.FinanceTransaction;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * Reads the asset ledger (tables finance_account, finance_transaction); its rows are written by
 * the rest of the program.
 */
@Service
@RequiredArgsConstructor
public class FinanceService {
    private static final Set<String> OUTGOING = Set.of("expense", "transfer_out", "adjustment_decrease");
    private final JdbcTemplate jdbc;

    /**
     * Accounts created before the end of date in zone, each with its balance rebuilt from the
     * ledger up to that date.
     */
    public List<ReportAsset> getReportAssets(String owner, LocalDate date, ZoneId zone) {
        Instant end = date.plusDays(1).atStartOfDay(zone).toInstant();
        return accounts(owner, date, created -> created.isBefore(end)).stream()
                .map(account -> new ReportAsset(account.id(), account.name(), account.currency(), account.balance())).toList();
    }

    /** Transactions dated from..to (inclusive), by date and time; untimed ones last within a day. */
    public List<FinanceTransaction> getReportTransactions(String owner, LocalDate from, LocalDate to) {
        return jdbc.query("""
                SELECT t.*, a.name AS account_name FROM finance_transaction t
                LEFT JOIN finance_account a ON a.id = t.account_id
                WHERE t.owner_id = ? AND t.transaction_date BETWEEN ? AND ?
                ORDER BY t.transaction_date, t.transaction_time IS NULL, t.transaction_time, t.id
                """, (rs, i) -> new FinanceTransaction(rs.getString("account_id"), rs.getString("account_name"),
                rs.getString("transaction_type"), new BigDecimal(rs.getString("amount")), rs.getString("currency"),
                rs.getString("category"), rs.getString("note"), LocalDate.parse(rs.getString("transaction_date")),
                rs.getString("transaction_time") == null ? null : LocalTime.parse(rs.getString("transaction_time"))),
                owner, from.toString(), to.toString());
    }

    /** Every account with its balance at the end of reportDate, and that day's transactions. */
    public DailyAssetData getDailyAssetData(String owner, LocalDate reportDate) {
        return new DailyAssetData(accounts(owner, reportDate, created -> true), getReportTransactions(owner, reportDate, reportDate));
    }

    private List<FinanceAccount> accounts(String owner, LocalDate date, Predicate<Instant> created) {
        Map<String, BigDecimal> balances = new HashMap<>();
        jdbc.query("SELECT account_id, transaction_type, amount FROM finance_transaction WHERE owner_id = ? AND transaction_date <= ?",
                (RowCallbackHandler) rs -> {
                    BigDecimal amount = new BigDecimal(rs.getString("amount"));
                    balances.merge(rs.getString("account_id"), OUTGOING.contains(rs.getString("transaction_type")) ? amount.negate() : amount, BigDecimal::add);
                }, owner, date.toString());
        return jdbc.query("SELECT id, name, currency, created_at FROM finance_account WHERE owner_id = ? ORDER BY created_at, id",
                        (rs, i) -> created.test(Instant.parse(rs.getString("created_at")))
                                ? new FinanceAccount(rs.getString("id"), rs.getString("name"), rs.getString("currency"),
                                balances.getOrDefault(rs.getString("id"), BigDecimal.ZERO)) : null, owner)
                .stream().filter(Objects::nonNull).toList();
    }

    public record ReportAsset(String id, String name, String currency, BigDecimal balance) {}

    public record DailyAssetData(List<FinanceAccount> accounts, List<FinanceTransaction> transactions) {}
}
