package sollenor.agent.network.review.service;

import sollenor.agent.network.daily.model.DailyEventModels;
import sollenor.agent.network.daily.service.DailyEventService;
import sollenor.agent.network.daily.service.ExpenseAnalyticsService;
import sollenor.agent.network.finance.model.FinanceModels;
import sollenor.agent.network.finance.service.FinanceService;
import sollenor.agent.network.review.model.ReviewModels.Fact;
import sollenor.agent.network.review.model.ReviewModels.SourceStatus;
import sollenor.agent.network.study.model.StudyModels;
import sollenor.agent.network.study.service.StudyService;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
/**
 * 按复盘域（FINANCE/TODO/STUDY）聚合事实，输出 {@link Fact} 列表与 {@link SourceStatus}。
 *
 * <p>该服务是无副作用的「读侧」组件，被 {@link ReviewFactService} 在写快照前调用。
 * 单个域读取失败会被捕获后降级为 UNAVAILABLE，不影响其他域。
 */
public class ReviewFactCollector {
    private final FinanceService finance;
    private final ExpenseAnalyticsService expenses;
    private final DailyEventService daily;
    private final StudyService study;

    /**
     * 按启用的域采集指定区间的事实。
     *
     * @param from    含端点（区间最多覆盖 7 天）
     * @param to      含端点
     * @param domains 启用的域集合，必须是 {@link ReviewPolicy#DOMAINS} 的子集
     */
    public Collected collect(String owner, LocalDate from, LocalDate to, ZoneId zone, Set<String> domains) {
        ReviewPolicy.requireOwner(owner);
        ReviewPolicy.scope(domains, ReviewPolicy.DOMAINS);
        // DAYS.between excludes the end day, so the check allows at most seven calendar days: day
        // 1 to day 7 gives 6 and passes, while day 1 to day 8 gives 7 and is rejected.
        if(from == null || to == null || zone == null || from.isAfter(to) || ChronoUnit.DAYS.between(from, to) >= 7) {
            throw new IllegalArgumentException("摘要采集日期无效，单次最多 7 日");
        }
        List<Fact> facts = new ArrayList<>();
        List<SourceStatus> statuses = new ArrayList<>();
        for(String domain : new TreeSet<>(domains)) {
            // Each domain writes into its own list, which is added to facts only after the helper
            // returns, so a domain that fails halfway leaves no partial facts.
            List<Fact> values = new ArrayList<>();
            try {
                boolean empty = switch(domain) {
                    case "FINANCE" -> finance(owner, from, to, zone, values);
                    case "TODO" -> todos(owner, from, to, values);
                    case "STUDY" -> study(owner, from, to, zone, values);
                    // This exception is thrown inside the try, so an unknown domain is recorded as
                    // UNAVAILABLE instead of failing the whole collect.
                    default -> throw new IllegalArgumentException("不支持的复盘数据范围");
                };
                facts.addAll(values);
                statuses.add(new SourceStatus(domain, empty ? "EMPTY" : "AVAILABLE"));
            } catch(RuntimeException exception) {
                log.warn("复盘事实来源读取失败：domain={} type={}", domain, exception.getClass().getSimpleName());
                statuses.add(new SourceStatus(domain, "UNAVAILABLE"));
            }
        }
        // The fixed sort keeps the fact list stable for the fingerprint that ReviewFactService
        // builds from its text.
        facts.sort(Comparator.comparing(Fact::domain).thenComparing(Fact::metricKey).thenComparing(Fact::subjectId).thenComparing(Fact::currency));
        return new Collected(facts, statuses);
    }

    /**
     * 聚合财务域：账本+资产+支出分析。
     *
     * <p>收入=income+yield；支出来自 {@code ExpenseAnalyticsService}；
     * 同币种下现金流写出 income/expense/net_cashflow 三个 metricKey；
     * 每项资产写出 asset_balance_book_reconstruction。
     *
     * @return true 表示该域无任何可用事实（既无收支也无资产）
     */
    private boolean finance(String owner, LocalDate from, LocalDate to, ZoneId zone, List<Fact> values) {
        Map<String, BigDecimal> income = new TreeMap<>(), cost = new TreeMap<>();
        for(FinanceModels.FinanceTransaction transaction : finance.getReportTransactions(owner, from, to)) {
            // Only the types income and yield count as income; spending comes from the expense
            // analytics call below. Set.of rejects null in contains, so a transaction with a null
            // type throws and the finance domain is reported UNAVAILABLE.
            if(Set.of("income", "yield").contains(transaction.transactionType())) {
                income.merge(transaction.currency(), transaction.amount(), BigDecimal::add);
            }
        }
        for(ExpenseAnalyticsService.ExpenseEntry expense : expenses.reportExpenses(owner, from, to)) {
            cost.merge(expense.currency(), expense.amount(), BigDecimal::add);
        }
        // Currencies from either side are merged, so a currency with only spending still gets an
        // income fact of zero. For example, income of 100.50 and spending of 30.25 in one currency
        // give income 10050, expense 3025 and net_cashflow 7025 in minor units.
        Set<String> currencies = new TreeSet<>(income.keySet());
        currencies.addAll(cost.keySet());
        for(String currency : currencies) {
            BigDecimal gross = income.getOrDefault(currency, BigDecimal.ZERO);
            BigDecimal outgoing = cost.getOrDefault(currency, BigDecimal.ZERO);
            values.add(money("income", "", currency, gross));
            values.add(money("expense", "", currency, outgoing));
            values.add(money("net_cashflow", "", currency, gross.subtract(outgoing)));
        }
        // Asset balances are read as of the end date in the given zone, one fact per asset keyed
        // by its id.
        List<FinanceService.ReportAsset> assets = finance.getReportAssets(owner, to, zone);
        for(FinanceService.ReportAsset asset : assets) {
            values.add(money("asset_balance_book_reconstruction", asset.id(), asset.currency(), asset.balance()));
        }
        return currencies.isEmpty() && assets.isEmpty();
    }

    /**
     * 聚合待办域：逐日展开并按 occurrence 去重（一条重复任务在同一周期内只算一次）。
     *
     * <p>cycle 取当前周期起点：daily→当日，weekly→本周一，monthly→当月 1 日，
     * once→固定「once」（一次性任务整个区间只计一次）。跨多日出现的同一 occurrence
     * 因 cycle 相同被去重。
     */
    private boolean todos(String owner, LocalDate from, LocalDate to, List<Fact> values) {
        Set<String> unique = new HashSet<>();
        long total = 0, completed = 0;
        // Each day of the inclusive range is queried separately.
        for(LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
            for(DailyEventModels.TodoOccurrence todo : daily.getTodoOccurrences(owner, date)) {
                // Recurrence is compared case-insensitively under the root locale; null or any
                // other value falls into the once bucket.
                String cycle = switch(todo.recurrence() == null ? "" : todo.recurrence().toLowerCase(java.util.Locale.ROOT)) {
                    case "daily" -> date.toString();
                    case "weekly" -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
                    case "monthly" -> date.withDayOfMonth(1).toString();
                    default -> "once";
                };
                // Completion is taken from the first occurrence of each key; the completed flag of
                // later duplicates is never read.
                if(unique.add(todo.id() + ":" + cycle)) {
                    total++;
                    if(todo.completed()) {
                        completed++;
                    }
                }
            }
        }
        // Both count facts are written even when they are zero.
        values.add(new Fact("TODO", "occurrences", "", "", "COUNT", total));
        values.add(new Fact("TODO", "completed", "", "", "COUNT", completed));
        return total == 0;
    }

    /** 聚合学习域：直接复用 StudyStatistics 给的三项合计。 */
    private boolean study(String owner, LocalDate from, LocalDate to, ZoneId zone, List<Fact> values) {
        StudyModels.StudyStatistics statistics = study.getStatistics(owner, from, to, zone);
        values.add(new Fact("STUDY", "duration", "", "", "SECONDS", statistics.totalDurationSeconds()));
        values.add(new Fact("STUDY", "sessions", "", "", "COUNT", statistics.sessionCount()));
        values.add(new Fact("STUDY", "study_days", "", "", "COUNT", statistics.studyDays()));
        // studyDays plays no part in the emptiness test.
        return statistics.sessionCount() == 0 && statistics.totalDurationSeconds() == 0;
    }

    /** 通用货币事实构造器：把 BigDecimal 转最小货币单位（×100）。 */
    private Fact money(String metricKey, String subjectId, String currency, BigDecimal amount) {
        // longValueExact throws ArithmeticException for an amount with a nonzero third decimal or
        // one beyond the long range, which marks the whole finance domain UNAVAILABLE; 12.34
        // becomes 1234.
        return new Fact("FINANCE", metricKey, subjectId, currency, "MONEY_MINOR", amount.movePointRight(2).longValueExact());
    }

    /** 采集结果：结构化事实 + 每个域的来源状态。 */
    public record Collected(List<Fact> facts, List<SourceStatus> sources) {
        public Collected {
            // List.copyOf makes the record's lists unmodifiable, unaffected by later changes to
            // the caller's lists, and throws on null elements.
            facts = List.copyOf(facts);
            sources = List.copyOf(sources);
        }
    }
}
