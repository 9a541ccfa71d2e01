package sollenor.agent.network.automation.service;

import sollenor.agent.network.automation.model.TaskSpec;
import sollenor.agent.network.daily.model.DailyEventModels.DailyEvent;
import sollenor.agent.network.daily.model.DailyEventModels.TodoDetails;
import sollenor.agent.network.daily.service.DailyEventService;
import sollenor.agent.network.daily.service.ExpenseAnalyticsService;
import sollenor.agent.network.daily.service.ExpenseAnalyticsService.ExpenseEntry;
import sollenor.agent.network.finance.model.FinanceModels.FinanceAccount;
import sollenor.agent.network.finance.model.FinanceModels.FinanceTransaction;
import sollenor.agent.network.finance.service.FinanceService;
import sollenor.agent.network.finance.service.FinanceService.DailyAssetData;
import sollenor.agent.network.study.service.StudyService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Holds only the injected services, so separate build calls share no state beyond what those
 * services keep.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class TaskReportBuilder {
    private static final int TODO_DETAIL_LIMIT = 30;
    private static final Set<String> COMPARISON_SOURCES = Set.of("expense", "income", "study");
    private final DailyEventService daily;
    private final ExpenseAnalyticsService expenses;
    private final StudyService studies;
    private final FinanceService finance;

    /**
     * Returns a Report whose text, sections, account rows and sorted timeline are built in one
     * pass; spec.timezone() must be a valid zone id.
     */
    public Report build(String owner, TaskSpec spec, Instant planned, Instant now) {
        // Non-report tasks return their content unchanged and are never marked partial.
        if (!spec.isReport()) return new Report(spec.content(), false);
        // An invalid zone id throws here, before any source is read, so no partial report is
        // produced.
        ZoneId zone = ZoneId.of(spec.timezone());
        // The period comes from the planned instant in the task's zone; only generatedAt uses now.
        ReportPeriod period = ReportPeriod.completed(spec.kind(), planned, zone);
        // Formatted to the minute in the task zone, with the zone id appended in full-width
        // parentheses.
        String generatedAt = now.atZone(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + "（" + spec.timezone() + "）";
        List<Section> sections = new ArrayList<>();
        List<AccountSummary> accounts = new ArrayList<>();
        List<TimelineItem> timeline = new ArrayList<>();
        // The header holds three lines: label with the current period, the previous period, and
        // the generation time.
        StringBuilder text = new StringBuilder(spec.reportLabel() + " · " + period.currentLabel() + "\n对比上期：" + period.previousLabel() + "\n生成于 " + generatedAt + "\n");
        // Kept per source so the net section after the loop can reuse loaded snapshots; a disabled
        // source has no key, so get returns null there.
        Map<String, Snapshot> currentSnapshots = new HashMap<>();
        Map<String, Snapshot> previousSnapshots = new HashMap<>();
        // currentAvailable counts enabled sources whose current-period read succeeded; it decides
        // the all-failed check near the end.
        int currentAvailable = 0; boolean partial = false;
        // This order fixes the section order in both the text and the sections list.
        for (String source : List.of("expense", "income", "todo", "study")) {
            // Expense and income both follow spec.expense(); every other source name falls to the
            // study flag.
            boolean enabled = switch (source) { case "expense", "income" -> spec.expense(); case "todo" -> spec.todo(); default -> spec.study(); };
            if (!enabled) continue;
            // Each period is a separate query wrapped in a supplier, so its exception reaches
            // read's catch instead of leaving build.
            Snapshot current = read(source, () -> snapshot(owner, source, period.from(), period.to(), zone));
            Snapshot previous = read(source, () -> snapshot(owner, source, period.previousFrom(), period.previousTo(), zone));
            currentSnapshots.put(source, current); previousSnapshots.put(source, previous);
            // A failure in either period marks the report partial, but only current-period reads
            // count toward currentAvailable.
            if (current != null) currentAvailable++; partial |= current == null || previous == null;
            String title = switch (source) {
                // Only the expense title depends on the kind; daily reports fold asset balances
                // into this section.
                case "expense" -> "DAILY_REPORT".equals(spec.kind()) ? "资产与收支" : "支出概览";
                case "income" -> "收入概览"; case "todo" -> "待办进度"; default -> "学习时光";
            };
            if ("todo".equals(source) && "DAILY_REPORT".equals(spec.kind()) && current != null) {
                timeline.addAll(current.timeline());
            }
            // Copied into a mutable list because compare returns an unmodifiable one and monthly
            // rows are appended next.
            List<Metric> metrics = new ArrayList<>(compare(source, current, previous));
            if ("MONTHLY_REPORT".equals(spec.kind()) && COMPARISON_SOURCES.contains(source)) {
                // Each period divides by its own day count, so a 31-day month and a 30-day
                // previous month are averaged separately; a null snapshot stays null and displays
                // as unavailable.
                Snapshot currentAverage = averageSnapshot(current, period.from(), period.to()); Snapshot previousAverage = averageSnapshot(previous, period.previousFrom(), period.previousTo());
                // Only the daily-average rows are kept. The "无记录" placeholder that compare adds
                // for empty money snapshots lacks the suffix, so it is dropped here.
                metrics.addAll(compare(source, currentAverage, previousAverage).stream().filter(metric -> metric.label().endsWith(" · 日均")).toList());
            }
            // A failed current read replaces the whole detail with a single notice; metrics still
            // show with unavailable values.
            String detail = current == null ? "本期数据暂不可用。\n" : current.detail();
            // Asset data is loaded only for daily expense sections whose current read succeeded,
            // using the period start as the report date.
            if ("expense".equals(source) && "DAILY_REPORT".equals(spec.kind()) && current != null) {
                DailyAssetData assets = readDailyAssetData(owner, period.from());
                if (assets == null) {
                    detail += "资产余额与账户流水暂不可用。\n"; partial = true;
                } else {
                    detail += dailyAssetDetail(assets, current.expenseEntries());
                    accounts.addAll(accountSummaries(assets));
                    timeline.addAll(financeTimeline(assets));
                }
                // 未关联资产账户的旧日历支出也加入日报轨道。
                if (current != null) timeline.addAll(unassignedExpenseTimeline(current.expenseEntries()));
            }
            // studyTimeline is not wrapped by read, so its failure is caught here and marks the
            // report partial without dropping the section.
            if ("study".equals(source) && "DAILY_REPORT".equals(spec.kind()) && current != null) {
                try { timeline.addAll(studyTimeline(owner, period.from(), zone, now)); }
                catch (RuntimeException ex) { log.warn("日报学习轨迹读取失败：{}", ex.getClass().getSimpleName()); partial = true; }
            }
            StringBuilder section = new StringBuilder(detail);
            // The notice sits between the detail and the metric lines.
            if (previous == null) section.append("上期数据暂不可用，无法比较。\n");
            // Each metric line reads label, current value, previous value and change, separated by
            // the fixed Chinese markers.
            for (Metric metric : metrics) section.append(metric.label()).append("：本期 ").append(metric.current()).append(" · 上期 ").append(metric.previous()).append(" · ").append(metric.change()).append("\n");
            // The section detail leaves out the metric lines; text carries both.
            sections.add(new Section(source, title, section.toString(), metrics, current == null ? "本期数据暂不可用。" : detail + (previous == null ? "上期数据暂不可用，无法比较。" : "")));
            // A blank line separates every section from the previous one in the text.
            text.append("\n").append(title).append("\n").append(section);
        }
        // Runs whenever expense is enabled, because the income and expense sources both depend on
        // that same flag.
        if (spec.expense()) {
            // Yields null when either side's read failed, which compare then shows as unavailable
            // for that period.
            Snapshot currentNet = netSnapshot(currentSnapshots.get("income"), currentSnapshots.get("expense"));
            Snapshot previousNet = netSnapshot(previousSnapshots.get("income"), previousSnapshots.get("expense"));
            // Passed as "income" so values use money formatting and an empty result still gets the
            // placeholder row.
            List<Metric> metrics = compare("income", currentNet, previousNet);
            String detail = "收支结余 = 已记录收入（含已入账收益）− 已记录支出；不含划账、初始资金与余额校准，不代表资产增减。\n"
                    + (currentNet == null ? "本期收支结余暂不可用。\n" : "")
                    + (previousNet == null ? "上期收支结余暂不可用。\n" : "");
            StringBuilder section = new StringBuilder(detail);
            metrics.forEach(metric -> section.append(metric.label()).append("：本期 ").append(metric.current()).append(" · 上期 ").append(metric.previous()).append(" · ").append(metric.change()).append('\n'));
            // The detail holds only the definition and availability notes; the section text also
            // carries the metric lines.
            sections.add(new Section("net", "收支结余", section.toString(), metrics, detail));
            text.append('\n').append("收支结余").append('\n').append(section);
        }
        // Weekly and monthly reports get a separate asset section at each period's end date; daily
        // reports already list balances inside the expense section.
        if (spec.expense() && !"DAILY_REPORT".equals(spec.kind())) {
            Section assets = FinancialReportSections.assets(finance, owner, period.to(), period.previousTo(), zone);
            // Any unavailable part of the asset section marks the whole report partial.
            sections.add(assets); partial |= assets.detail().contains("暂不可用"); text.append('\n').append(assets.title()).append('\n').append(assets.text());
        }
        // 仅当所有本期栏目读取失败才终止；局部失败标记为 partial。A task with no section selected has
        // nothing to fail and gets the header alone.
        if (currentAvailable == 0 && (spec.expense() || spec.todo() || spec.study())) throw new IllegalStateException("报告所有本期栏目读取失败，请稍后重试");
        // 无时间的条目排在最后。
        timeline.sort(Comparator.comparing(item -> item.time() == null || item.time().isBlank() ? "99:99" : item.time()));
        // The date field combines both period labels; the Report constructor copies every list
        // again as unmodifiable.
        return new Report(text.toString(), partial, List.copyOf(sections), period.currentLabel() + " · 对比 " + period.previousLabel(), generatedAt, accounts, timeline);
    }
    /**
     * Produces a snapshot whose labels carry the daily-average suffix, with an empty detail, so
     * compare can match the rows across both periods.
     */
    private Snapshot averageSnapshot(Snapshot source, java.time.LocalDate from, java.time.LocalDate to) {
        // The day count is inclusive: a single day divides by 1, and a 30-day month divides by 30.
        // For example, 300.00 over 30 days gives 10.00.
        if (source == null) return null; BigDecimal days = BigDecimal.valueOf(java.time.temporal.ChronoUnit.DAYS.between(from, to) + 1);
        // Division keeps two decimals with half-up rounding; for example, 100.00 over 31 days
        // gives 3.23.
        Map<String, BigDecimal> values = new TreeMap<>(); source.values().forEach((label, value) -> values.put(label + " · 日均", value.divide(days, 2, RoundingMode.HALF_UP)));
        return new Snapshot(values, "");
    }

    private Snapshot netSnapshot(Snapshot income, Snapshot expense) {
        // Without both sides there is no net, so compare reports it as unavailable.
        if (income == null || expense == null) return null;
        // Starts from a sorted copy of the income totals so that currencies appear in code order.
        Map<String, BigDecimal> values = new TreeMap<>(income.values());
        // Net is income minus expense per currency. A currency with only expenses comes out
        // negative. For example, income CNY 100 with expenses CNY 30 and USD 5 gives CNY 70 and
        // USD −5.
        expense.values().forEach((currency, amount) -> values.merge(currency, amount.negate(), BigDecimal::add));
        return new Snapshot(values, "");
    }
    /**
     * Yield counts as income. Transfers and adjustments affect neither column.
     */
    private List<AccountSummary> accountSummaries(DailyAssetData data) {
        // Each account scans every transaction, so the work grows with accounts times
        // transactions; all amounts print with two decimals.
        List<AccountSummary> rows = new ArrayList<>();
        for (FinanceAccount account : data.accounts()) {
            BigDecimal income = BigDecimal.ZERO; BigDecimal expense = BigDecimal.ZERO;
            for (FinanceTransaction row : data.transactions()) {
                // Rows are matched by the account's id, so the account id must not be null.
                if (!account.id().equals(row.accountId())) continue;
                if ("expense".equals(row.transactionType())) expense = expense.add(row.amount());
                if ("income".equals(row.transactionType()) || "yield".equals(row.transactionType())) income = income.add(row.amount());
            }
            // The balance comes straight from the account; income and expense are sums of that
            // day's matching rows.
            rows.add(new AccountSummary(account.name(), account.currency(), format(account.balance(), true), format(income, true), format(expense, true)));
        }
        return List.copyOf(rows);
    }

    /**
     * Emits one timeline row per transaction, in the order given, before the final sort by time.
     */
    private List<TimelineItem> financeTimeline(DailyAssetData data) {
        List<TimelineItem> rows = new ArrayList<>();
        for (FinanceTransaction row : data.transactions()) {
            // A blank category falls back to a generic label; the note, when present, is appended
            // after a dot separator.
            String type = row.transactionType(); String title = row.category() == null || row.category().isBlank() ? "收支记录" : row.category();
            String note = row.note() == null || row.note().isBlank() ? "" : " · " + row.note();
            String kind; String amount;
            // Expense rows get a minus sign and income or yield rows a plus. For any other type,
            // transfer_out and adjustment_decrease are negative, the rest positive, and the title
            // becomes the type label.
            if ("expense".equals(type)) { kind = "expense"; amount = "− " + currencySymbol(row.currency()) + format(row.amount(), true); }
            else if ("income".equals(type) || "yield".equals(type)) { kind = "income"; amount = "+ " + currencySymbol(row.currency()) + format(row.amount(), true); }
            else { kind = "other"; amount = "transfer_out".equals(type) || "adjustment_decrease".equals(type) ? "− " + currencySymbol(row.currency()) + format(row.amount(), true) : "+ " + currencySymbol(row.currency()) + format(row.amount(), true); title = transactionTypeLabel(type); }
            // A missing time becomes an empty string, which the final sort places last.
            rows.add(new TimelineItem(row.time() == null ? "" : row.time().format(DateTimeFormatter.ofPattern("HH:mm")), kind, title + note, row.accountName(), amount));
        }
        return rows;
    }

    /**
     * Keeps only entries whose source is "calendar" and labels their account column with fixed
     * text, as they have no account.
     */
    private List<TimelineItem> unassignedExpenseTimeline(List<ExpenseEntry> entries) {
        return entries.stream().filter(entry -> "calendar".equals(entry.source())).map(entry -> {
            String title = (entry.category() == null || entry.category().isBlank() ? "支出" : entry.category()) + (entry.note() == null || entry.note().isBlank() ? "" : " · " + entry.note());
            return new TimelineItem(entry.time() == null ? "" : entry.time().format(DateTimeFormatter.ofPattern("HH:mm")), "expense", title, "未关联资产账户", "− " + currencySymbol(entry.currency()) + format(entry.amount(), true));
        }).toList();
    }

    /**
     * Lists the day's study sessions as timeline rows, clipped to the window from the zone's start
     * of day to the next day's start.
     */
    private List<TimelineItem> studyTimeline(String owner, java.time.LocalDate day, ZoneId zone, Instant now) {
        Instant from = day.atStartOfDay(zone).toInstant(); Instant to = day.plusDays(1).atStartOfDay(zone).toInstant();
        List<TimelineItem> rows = new ArrayList<>();
        // 未结束或结束晚于当前时刻的记录截至当前时刻，并裁剪到当日范围内。
        for (var segment : studies.getSessions(owner, day, day, zone)) {
            // An open session or one ending after now is cut at now, so a running session shows
            // its elapsed time so far.
            Instant end = segment.endedAt() == null || segment.endedAt().isAfter(now) ? now : segment.endedAt();
            // A session begun before midnight is clipped to the start of the day.
            Instant start = segment.startedAt().isAfter(from) ? segment.startedAt() : from;
            if (end.isAfter(to)) { end = to; }
            // Sessions that are empty or negative after clipping are skipped, such as a session
            // that starts after now.
            if (!start.isBefore(end)) continue;
            long seconds = java.time.Duration.between(start, end).getSeconds();
            // LocalTime.toString always starts with HH:mm, so the first five characters are the
            // clock time.
            String begin = start.atZone(zone).toLocalTime().toString().substring(0, 5);
            String close = end.atZone(zone).toLocalTime().toString().substring(0, 5);
            // For example, 3725 s gives "1h 2m", and anything under 60 s gives "0m".
            String length = seconds / 3600 > 0 ? seconds / 3600 + "h " + (seconds % 3600) / 60 + "m" : seconds / 60 + "m";
            // A blank category falls back to a generic study label, and the location is joined to
            // it when present.
            String category = segment.category() == null || segment.category().isBlank() ? "学习" : segment.category();
            String detail = category + (segment.location() == null || segment.location().isBlank() ? "" : " · " + segment.location());
            // The row's time is the clipped start, and the amount column holds the time range
            // followed by the length.
            rows.add(new TimelineItem(begin, "study", segment.content(), detail, begin + " — " + close + " · " + length));
        }
        return rows;
    }
    /**
     * CNY is matched case-insensitively to ¥. Other codes are printed followed by a space.
     */
    private String currencySymbol(String currency) { return "CNY".equalsIgnoreCase(currency) ? "¥" : currency + " "; }
    /**
     * Wraps one loader call so that a single source's failure yields null and later sources still
     * run.
     */
    private Snapshot read(String source, Supplier<Snapshot> loader) {
        // Runtime failures become null so one source cannot abort the report. Only the exception
        // class name is logged.
        try { return loader.get(); } catch (RuntimeException ex) {
            log.warn("周期报告 {} 栏目读取失败：{}", source, ex.getClass().getSimpleName());
            return null;
        }
    }

    private Snapshot snapshot(String owner, String source, java.time.LocalDate from, java.time.LocalDate to, ZoneId zone) {
        Map<String, BigDecimal> values = new TreeMap<>();
        // The raw expense rows are kept so the daily report can list and timeline the calendar
        // entries. The detail size passed on is 3 for a single day and 5 otherwise.
        if ("expense".equals(source)) { var expenseRows = expenses.reportExpenses(owner, from, to); for (ExpenseEntry entry : expenseRows) values.merge(entry.currency(), entry.amount(), BigDecimal::add); return new Snapshot(values, (values.isEmpty() ? "支出：无记录\n" : "按币种分别统计，不折算合计。\n") + FinancialReportSections.expenseDetails(expenseRows, from.equals(to) ? 3 : 5), expenseRows); }
        // Income here includes yield rows, matching the net definition.
        if ("income".equals(source)) { var incomeRows = finance.getReportTransactions(owner, from, to).stream().filter(row -> Set.of("income", "yield").contains(row.transactionType())).toList(); for (FinanceTransaction row : incomeRows) values.merge(row.currency(), row.amount(), BigDecimal::add); return new Snapshot(values, incomeRows.isEmpty() ? "收入：无记录\n" : FinancialReportSections.incomeDetails(incomeRows, from.equals(to) ? 3 : 5)); }
        // Seconds become minutes at one decimal place; for example, 5430 s gives 90.5.
        if ("study".equals(source)) { var stats = studies.getStatistics(owner, from, to, zone); values.put("学习时长（分钟）", BigDecimal.valueOf(stats.totalDurationSeconds()).divide(BigDecimal.valueOf(60), 1, RoundingMode.HALF_UP)); values.put("学习记录（条）", BigDecimal.valueOf(stats.sessionCount())); return new Snapshot(values, "按任务时区统计周期内的学习记录。\n"); }
        Set<String> processed = new HashSet<>(); int limit = from.equals(to) ? TODO_DETAIL_LIMIT : 3; List<String> done = new ArrayList<>(), pending = new ArrayList<>(); List<TimelineItem> completedTimeline = new ArrayList<>(); long total = 0, completed = 0;
        // Calls getDay once per day in the inclusive range, so a monthly report makes about 30
        // calls.
        for (java.time.LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) for (DailyEvent event : daily.getDay(owner, day).events()) {
            if (!(event.details() instanceof TodoDetails todo)) continue; String key = switch (todo.recurrence() == null ? "" : todo.recurrence().toLowerCase(Locale.ROOT)) { case "daily" -> day.toString(); case "weekly" -> day.with(java.time.temporal.TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString(); case "monthly" -> day.withDayOfMonth(1).toString(); default -> "once"; }; String occurrenceKey = event.id() + ":" + key; if (!processed.add(occurrenceKey)) continue; total++;
            if (todo.completed()) { completed++; String when = todo.completedAt() == null ? "" : todo.completedAt().atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm")); if (done.size() < limit) done.add("• " + day + (when.isBlank() ? "" : " " + when) + " · " + event.title()); if (from.equals(to) && !when.isBlank()) completedTimeline.add(new TimelineItem(when, "todo", event.title(), "待办已勾选完成", "")); }
            else if (pending.size() < limit) pending.add("• " + day + " · " + event.title());
        }
        // The rate is present only when total > 0, which gives the "不适用" display in compare. For
        // example, 2 of 3 done gives 66.7.
        values.put("应办（项）", BigDecimal.valueOf(total)); values.put("已完成（项）", BigDecimal.valueOf(completed)); if (total > 0) values.put("完成率", BigDecimal.valueOf(completed * 100).divide(BigDecimal.valueOf(total), 1, RoundingMode.HALF_UP));
        // The overflow notes appear only when more items were counted than listed under the limit.
        StringBuilder detail = new StringBuilder(); if (total == 0) detail.append("本期无待办，完成率不适用。\n"); else { if (!done.isEmpty()) detail.append("已完成\n").append(String.join("\n", done)).append('\n'); if (!pending.isEmpty()) detail.append("尚未完成\n").append(String.join("\n", pending)).append('\n'); if (completed > done.size()) detail.append("已完成事项较多，仅列出前 ").append(limit).append(" 项（按日期顺序），其余请在日历查看。\n"); if (total - completed > pending.size()) detail.append("未完成事项较多，仅列出前 ").append(limit).append(" 项（按日期顺序），其余请在日历查看。\n"); }
        return new Snapshot(values, detail.toString(), List.of(), completedTimeline);
    }
    /**
     * A null result here is reported in the text and marks the report partial.
     */
    private DailyAssetData readDailyAssetData(String owner, java.time.LocalDate reportDate) { try { return finance.getDailyAssetData(owner, reportDate); } catch (RuntimeException ex) { log.warn("日报资产与流水读取失败：{}", ex.getClass().getSimpleName()); return null; } }
    /**
     * Writes four blocks in order: account balances, the day's income and expense rows, other
     * asset movements, and calendar expenses with no account.
     */
    private String dailyAssetDetail(DailyAssetData data, List<ExpenseEntry> calendarExpenses) {
        StringBuilder detail = new StringBuilder("资产余额（按账户币种，收益计提至报告日期）：\n");
        // Per-account income counts yield as well, the same rule as accountSummaries.
        if (data.accounts().isEmpty()) detail.append("未设置资产账户。\n"); for (FinanceAccount account : data.accounts()) { BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO; for (FinanceTransaction row : data.transactions()) { if (!account.id().equals(row.accountId())) continue; if ("expense".equals(row.transactionType())) expense = expense.add(row.amount()); if ("income".equals(row.transactionType()) || "yield".equals(row.transactionType())) income = income.add(row.amount()); } detail.append("• ").append(account.name()).append("：余额 ").append(format(account.balance(), true)).append(' ').append(account.currency()).append("；收入 ").append(format(income, true)).append(' ').append(account.currency()).append("；支出 ").append(format(expense, true)).append(' ').append(account.currency()).append('\n'); }
        // Yield rows are labelled separately from income here, though both count as income in the
        // totals; row time prints via its own toString rather than as HH:mm.
        detail.append("当日账户账单：\n"); var cashflows = data.transactions().stream().filter(row -> Set.of("expense", "income", "yield").contains(row.transactionType())).toList(); if (cashflows.isEmpty()) detail.append("无账户收入或支出记录。\n"); for (FinanceTransaction row : cashflows) { String label = "expense".equals(row.transactionType()) ? "支出" : "yield".equals(row.transactionType()) ? "收益" : "收入"; detail.append("• ").append(row.time()).append(" · ").append(row.accountName()).append(label).append(' ').append(format(row.amount(), true)).append(' ').append(row.currency()).append(" · ").append(row.category() == null || row.category().isBlank() ? "收支记录" : row.category()); if (row.note() != null && !row.note().isBlank()) detail.append(" · ").append(row.note()); detail.append('\n'); }
        // Everything except expense, income and yield is treated as a capital movement and kept
        // out of the cash totals.
        var capital = data.transactions().stream().filter(row -> !Set.of("expense", "income", "yield").contains(row.transactionType())).toList();
        if (!capital.isEmpty()) { detail.append("其他资产变动（不计入收入/支出）：\n"); for (FinanceTransaction row : capital) { detail.append("• ").append(row.time()).append(" · ").append(row.accountName()).append(transactionTypeLabel(row.transactionType())).append(' ').append(format(row.amount(), true)).append(' ').append(row.currency()); if (row.note() != null && !row.note().isBlank()) detail.append(" · ").append(row.note()); detail.append('\n'); } }
        // Calendar expenses come from the expense snapshot rows, and they are the same entries
        // that unassignedExpenseTimeline adds to the timeline.
        var legacyExpenses = calendarExpenses.stream().filter(entry -> "calendar".equals(entry.source())).toList(); if (!legacyExpenses.isEmpty()) { detail.append("旧日历支出（未关联资产账户）：\n"); for (ExpenseEntry entry : legacyExpenses) { detail.append("• ").append(entry.time()).append(" · 支出 ").append(format(entry.amount(), true)).append(' ').append(entry.currency()).append(" · ").append(entry.category()); if (entry.note() != null && !entry.note().isBlank()) detail.append(" · ").append(entry.note()); detail.append('\n'); } }
        return detail.toString();
    }

    /**
     * Unknown transaction types fall back to a generic asset-change label.
     */
    private String transactionTypeLabel(String type) { return switch (type) { case "transfer_out" -> "转出"; case "transfer_in" -> "转入"; case "adjustment_increase" -> "余额调增"; case "adjustment_decrease" -> "余额调减"; default -> "资产变动"; }; }
    /**
     * Builds one Metric per label across both snapshots, sorted by the TreeSet; a label missing
     * from one loaded snapshot counts as zero there.
     */
    private List<Metric> compare(String source, Snapshot current, Snapshot previous) {
        // Money sections always get at least one row. When both snapshots are loaded, the
        // placeholder resolves to 0 against 0 and shows "持平".
        Set<String> keys = new TreeSet<>(); if (current != null) keys.addAll(current.values().keySet()); if (previous != null) keys.addAll(previous.values().keySet()); if (("expense".equals(source) || "income".equals(source)) && keys.isEmpty()) keys.add("无记录");
        List<Metric> metrics = new ArrayList<>();
        for (String key : keys) {
            boolean percent = "完成率".equals(key); BigDecimal currentValue = current == null ? null : current.values().getOrDefault(key, percent ? null : BigDecimal.ZERO); BigDecimal previousValue = previous == null ? null : previous.values().getOrDefault(key, percent ? null : BigDecimal.ZERO);
            // The change is the signed difference, money at two decimals and others with trailing
            // zeros dropped. For example, rates 66.7 against 50 give "+16.7 个百分点".
            String change = currentValue == null || previousValue == null ? "无法比较" : (currentValue.subtract(previousValue).signum() == 0 ? "持平" : (currentValue.subtract(previousValue).signum() > 0 ? "+" : "") + format(currentValue.subtract(previousValue), "expense".equals(source) || "income".equals(source)) + (percent ? " 个百分点" : ""));
            // Dividing by the absolute previous value keeps the sign tied to the direction of
            // change even when the previous net balance is negative. For example, current 50 and
            // previous −100 gives +150.0%. A zero previous value gets a note instead, which avoids
            // division by zero.
            if (!percent && currentValue != null && previousValue != null && currentValue.subtract(previousValue).signum() != 0) change += previousValue.signum() == 0 ? "（上期为 0）" : "（" + (currentValue.subtract(previousValue).signum() > 0 ? "+" : "") + currentValue.subtract(previousValue).multiply(BigDecimal.valueOf(100)).divide(previousValue.abs(), 1, RoundingMode.HALF_UP).toPlainString() + "%）";
            // Money values use two decimals; other values drop trailing zeros.
            metrics.add(new Metric(key, display(currentValue, current, percent, source), display(previousValue, previous, percent, source), change));
        }
        return List.copyOf(metrics);
    }
    /**
     * A null value reads "不适用" only for a rate in a loaded snapshot; any other null means that
     * period failed to load.
     */
    private String display(BigDecimal value, Snapshot snapshot, boolean percent, String source) { if (value == null) return percent && snapshot != null ? "不适用" : "不可用"; return format(value, "expense".equals(source) || "income".equals(source)) + (percent ? "%" : ""); }
    /**
     * Compact values always show two decimals. Otherwise trailing zeros are dropped, so 90.50
     * shows as 90.5 and 12.0 as 12.
     */
    private String format(BigDecimal value, boolean compact) { return compact ? value.setScale(2, RoundingMode.HALF_UP).toPlainString() : value.stripTrailingZeros().toPlainString(); }

    /**
     * All fields are preformatted display strings.
     */
    public record Metric(String label, String current, String previous, String change) {}
    /**
     * The short constructor reuses text as the detail and attaches no metrics.
     */
    public record Section(String key, String title, String text, List<Metric> metrics, String detail) { public Section(String key, String title, String text) { this(key, title, text, List.of(), text); } }
    /**
     * Balance, income and expense are two-decimal strings in the account's own currency.
     */
    public record AccountSummary(String name, String currency, String balance, String income, String expense) {}
    public record TimelineItem(String time, String type, String title, String detail, String amount) {}
    /**
     * The date and generatedAt fields are empty only in the two-argument form used for non-report
     * tasks.
     */
    public record Report(String text, boolean partial, List<Section> sections, String date, String generatedAt, List<AccountSummary> accounts, List<TimelineItem> timeline) {
        /**
         * Null lists become empty, and every list is copied as unmodifiable.
         */
        public Report { sections = sections == null ? List.of() : List.copyOf(sections); accounts = accounts == null ? List.of() : List.copyOf(accounts); timeline = timeline == null ? List.of() : List.copyOf(timeline); }
        /**
         * Leaves accounts and timeline empty.
         */
        public Report(String text, boolean partial, List<Section> sections, String date, String generatedAt) { this(text, partial, sections, date, generatedAt, List.of(), List.of()); }
        /**
         * Used for non-report tasks, which carry only the content text.
         */
        public Report(String text, boolean partial) { this(text, partial, List.of(), "", "", List.of(), List.of()); }
    }
    private record Snapshot(Map<String, BigDecimal> values, String detail, List<ExpenseEntry> expenseEntries, List<TimelineItem> timeline) { private Snapshot(Map<String, BigDecimal> values, String detail) { this(values, detail, List.of(), List.of()); } private Snapshot(Map<String, BigDecimal> values, String detail, List<ExpenseEntry> expenseEntries) { this(values, detail, expenseEntries, List.of()); } }
}
