/*
 * Builds report sections from finance data. assets compares each account's end-of-day balance on
 * two dates and adds per-currency totals. expenseDetails and incomeDetails share generic helpers
 * that rank entries per currency and break amounts down by category. All amounts are shown with
 * two decimals and HALF_UP rounding.
 */
package sollenor.agent.network.automation.service;

import sollenor.agent.network.daily.service.ExpenseAnalyticsService;
import sollenor.agent.network.finance.model.FinanceModels;
import sollenor.agent.network.finance.service.FinanceService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/** Formats asset comparisons and expense/income rankings for task reports. */
@Slf4j
public final class FinancialReportSections {

    private FinancialReportSections() {
    }

    /**
     * A null list from readAssets marks that side as unavailable. The rows are the union of
     * account ids, with current ids in their original order followed by ids seen only in the
     * previous period. Each label uses the current record when it exists.
     */
    public static TaskReportBuilder.Section assets(FinanceService finance, String owner,
                                                   LocalDate currentDate, LocalDate previousDate, ZoneId zone) {
        var current = readAssets(finance, owner, currentDate, zone);
        var previous = readAssets(finance, owner, previousDate, zone);
        var currentIndex = index(current);
        var previousIndex = index(previous);
        var ids = new LinkedHashSet<String>(currentIndex.keySet());
        ids.addAll(previousIndex.keySet());
        List<TaskReportBuilder.Metric> metrics = new ArrayList<>();
        for (var id : ids) {
            var currentAsset = currentIndex.get(id);
            var previousAsset = previousIndex.get(id);
            var label = currentAsset == null ? previousAsset : currentAsset;
            // The cases are checked in order: either side unavailable, account missing now,
            // account new, currency changed, and otherwise the signed delta. For example, a
            // balance of 120 now against 100 before gives "+20.00".
            var change = current == null || previous == null
                    ? "无法比较"
                    : currentAsset == null
                    ? "本期未出现（不等于亏损）"
                    : previousAsset == null ? "新增账户（不等于收入）"
                    : !currentAsset.currency().equals(previousAsset.currency()) ? "币种变化，不比较"
                    : delta(currentAsset.balance(), previousAsset.balance());
            // The id is cut to at most 8 characters, and Math.min keeps ids shorter than that
            // intact.
            metrics.add(new TaskReportBuilder.Metric(label.name() + " · " + label.currency() + " · " + label.id().substring(0, Math.min(8, label.id().length())),
                    currentAsset == null ? current == null ? "不可用" : "未出现" : money(currentAsset.balance()),
                    previousAsset == null ? previous == null ? "不可用" : "未出现" : money(previousAsset.balance()), change));
        }
        // Totals appear only when both dates were read. Each total row is inserted at index 0, so
        // with CNY and USD the USD row ends up first, ahead of all account rows.
        if (current != null && previous != null) {
            var currentTotals = totals(current);
            var previousTotals = totals(previous);
            var currencies = new TreeSet<String>(currentTotals.keySet());
            currencies.addAll(previousTotals.keySet());
            for (var currency : currencies) {
                // A currency present on only one side counts as zero on the other.
                var currentTotal = currentTotals.getOrDefault(currency, BigDecimal.ZERO);
                var previousTotal = previousTotals.getOrDefault(currency, BigDecimal.ZERO);
                metrics.add(0, new TaskReportBuilder.Metric("资产合计 · " + currency, money(currentTotal), money(previousTotal), delta(currentTotal, previousTotal)));
            }
        }
        // The detail notes are followed by flags for an unavailable side, and for the case where
        // both reads succeeded but neither date had any account.
        var detail = "期末口径：" + currentDate + " 对比 " + previousDate + "。\n按当前账本回溯日末余额，名称使用当前名称，收益只包含已入账部分；回填或编辑历史流水会改变回溯结果。\n"
                + "账户创建前标为未出现；新增初始资金、转账与余额校准会影响资产，但不属于真实收入或支出。\n"
                + "账户档案与历史快照不可还原；停用前或已从数据库移除的缺失记录不判为零余额或亏损。\n"
                + (current == null ? "本期资产暂不可用。\n" : "")
                + (previous == null ? "上期资产暂不可用。\n" : "")
                + (ids.isEmpty() && current != null && previous != null ? "两个期末均无可回溯账户。\n" : "");
        // The text repeats the detail and adds one line per metric. The detail is also passed
        // separately.
        var text = new StringBuilder(detail);
        metrics.forEach(m -> text.append(m.label()).append("：本期 ").append(m.current())
                .append(" · 上期 ").append(m.previous()).append(" · ").append(m.change()).append('\n'));
        return new TaskReportBuilder.Section("assets", "资产变化", text.toString(), List.copyOf(metrics), detail);
    }

    /**
     * Failures become null instead of propagating, so one unreadable date still lets the other
     * side be reported.
     */
    private static List<FinanceService.ReportAsset> readAssets(FinanceService finance, String owner,
                                                              LocalDate date, ZoneId zone) {
        try {
            return finance.getReportAssets(owner, date, zone);
        } catch (RuntimeException error) {
            log.warn("报告资产回溯失败 date={} type={}", date, error.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * A null list yields an empty map. If an id repeats, the last item wins while the key keeps
     * its first position.
     */
    private static Map<String, FinanceService.ReportAsset> index(List<FinanceService.ReportAsset> items) {
        Map<String, FinanceService.ReportAsset> result = new LinkedHashMap<>();
        if (items != null) {
            items.forEach(item -> result.put(item.id(), item));
        }
        return result;
    }

    /**
     * Called only with non-null lists. Balances are summed per currency, and the TreeMap keeps
     * currencies sorted.
     */
    private static Map<String, BigDecimal> totals(List<FinanceService.ReportAsset> items) {
        Map<String, BigDecimal> result = new TreeMap<>();
        items.forEach(item -> result.merge(item.currency(), item.balance(), BigDecimal::add));
        return result;
    }

    /**
     * The ranked list is followed by the category breakdown, both computed from the same entries.
     */
    public static String expenseDetails(List<ExpenseAnalyticsService.ExpenseEntry> entries, int limit) {
        return ranked(entries, ExpenseAnalyticsService.ExpenseEntry::currency,
                ExpenseAnalyticsService.ExpenseEntry::amount,
                item -> item.date() + " · " + item.category() + " · " + excerpt(item.note()), limit, "大额支出")
                + categories(entries, ExpenseAnalyticsService.ExpenseEntry::currency,
                ExpenseAnalyticsService.ExpenseEntry::amount, ExpenseAnalyticsService.ExpenseEntry::category, limit);
    }

    /**
     * Entries whose type is "yield" are marked as automatic income in their label.
     */
    public static String incomeDetails(List<FinanceModels.FinanceTransaction> entries, int limit) {
        return "真实收入含已入账收益，不含划账与余额校准。\n" + ranked(entries, FinanceModels.FinanceTransaction::currency,
                FinanceModels.FinanceTransaction::amount,
                item -> item.date() + " · " + item.accountName() + " · " + item.category()
                        + ("yield".equals(item.transactionType()) ? "（自动收益）" : "") + " · " + excerpt(item.note()),
                limit, "大额收入")
                + categories(entries, FinanceModels.FinanceTransaction::currency,
                FinanceModels.FinanceTransaction::amount, FinanceModels.FinanceTransaction::category, limit);
    }

    /**
     * Entries are grouped by currency in sorted order. Within each group they are sorted by amount
     * descending, with ties broken by label text. Example: with limit 3 and amounts 50, 40, 30, 20
     * and 10, the first three are listed and the rest is summarised as 2 entries totalling 30.00.
     * limit must not be negative, because Stream.limit rejects that.
     */
    private static <T> String ranked(List<T> entries, Function<T, String> currency, Function<T, BigDecimal> amount,
                                     Function<T, String> label, int limit, String title) {
        Map<String, List<T>> groups = new TreeMap<>();
        entries.forEach(item -> groups.computeIfAbsent(currency.apply(item), ignored -> new ArrayList<>()).add(item));
        var text = new StringBuilder();
        groups.forEach((unit, items) -> {
            items.sort(Comparator.comparing(amount).reversed().thenComparing(label));
            text.append(title).append(" TOP ").append(limit).append(" · ").append(unit)
                    .append("（共 ").append(items.size()).append(" 笔）\n");
            items.stream().limit(limit).forEach(item -> text.append("• ").append(label.apply(item))
                    .append(" · ").append(money(amount.apply(item))).append(' ').append(unit).append('\n'));
            if (items.size() > limit) {
                var rest = items.stream().skip(limit).map(amount).reduce(BigDecimal.ZERO, BigDecimal::add);
                text.append("其余 ").append(items.size() - limit).append(" 笔合计 ").append(money(rest))
                        .append(' ').append(unit).append('\n');
            }
        });
        return text.toString();
    }

    /**
     * Amounts are summed per currency and per category, with a null category going to a shared
     * placeholder bucket. Categories are listed by amount descending and then by name. Each share
     * is value×100/total at one decimal, so 30 out of 120 gives 25.0, and a zero total prints 0.
     */
    private static <T> String categories(List<T> entries, Function<T, String> currency, Function<T, BigDecimal> amount,
                                         Function<T, String> category, int limit) {
        Map<String, Map<String, BigDecimal>> groups = new TreeMap<>();
        entries.forEach(item -> groups.computeIfAbsent(currency.apply(item), ignored -> new TreeMap<>())
                .merge(category.apply(item) == null ? "未分类" : category.apply(item), amount.apply(item), BigDecimal::add));
        var text = new StringBuilder();
        groups.forEach((unit, categories) -> {
            var total = categories.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            text.append("分类构成 · ").append(unit).append("（按金额，最多 ").append(limit).append(" 类）\n");
            categories.entrySet().stream()
                    .sorted(Map.Entry.<String, BigDecimal>comparingByValue().reversed()
                            .thenComparing(Map.Entry.<String, BigDecimal>comparingByKey()))
                    .limit(limit)
                    .forEach(item -> text.append("• ").append(item.getKey()).append("：")
                            .append(money(item.getValue())).append(' ').append(unit).append(" · ")
                            .append(total.signum() == 0 ? "0" : item.getValue()
                                    .multiply(BigDecimal.valueOf(100)).divide(total, 1, RoundingMode.HALF_UP).toPlainString())
                            .append("%\n"));
        });
        return text.toString();
    }

    /**
     * Whitespace runs collapse to single spaces, and text longer than 80 characters is cut to 80
     * plus an ellipsis. Null or blank input gives the no-note placeholder.
     */
    private static String excerpt(String text) {
        if (text == null || text.isBlank()) {
            return "无备注";
        }
        var value = text.replaceAll("\\s+", " ");
        return value.length() <= 80 ? value : value.substring(0, 80) + "…";
    }

    /**
     * Rounds to two places HALF_UP, so 1.005 becomes 1.01.
     */
    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Zero change returns the "unchanged" word. Positive changes get an explicit "+", while
     * negative ones carry the sign from money, so 95 against 100 gives "-5.00".
     */
    private static String delta(BigDecimal current, BigDecimal previous) {
        var change = current.subtract(previous);
        return change.signum() == 0 ? "持平" : (change.signum() > 0 ? "+" : "") + money(change);
    }
}
