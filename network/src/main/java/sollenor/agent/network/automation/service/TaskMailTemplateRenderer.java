/*
 * Builds one self-contained HTML email, with inline styles and nested layout tables, from a task
 * definition and the report assembled for it. The public render method picks section fragments by
 * section key and by task kind. Daily reports get an asset overview, account and cash-flow blocks,
 * a timeline and progress. Weekly and monthly reports get a guided review. Plain reminders only
 * append the report text. Every private helper returns a markup fragment that render concatenates
 * into the page shell. Numbers, dates and change figures arrive as preformatted strings, which the
 * helpers re-parse only where they need sizing, signs or totals.
 */
package sollenor.agent.network.automation.service;

import sollenor.agent.network.automation.model.MailTemplate;
import sollenor.agent.network.automation.model.TaskSpec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.util.HtmlUtils;

/**
 * Static-only utility: the private constructor blocks instantiation, and all state lives in
 * constants or in the arguments passed through each call chain.
 */
public final class TaskMailTemplateRenderer {
    /**
     * Palette shared by all fragments. RED marks outflow and unfinished items, GREEN marks inflow
     * and completion, BALANCE marks asset totals and review prompts, and MUTED marks labels and
     * unavailable values.
     */
    private static final String INK = "#20211f";
    private static final String MUTED = "#999995";
    private static final String LINE = "#ededeb";
    private static final String GREEN = "#467460";
    private static final String RED = "#ac685c";
    private static final String BALANCE = "#365f8b";

    /**
     * Timeline rows are sized by the gap to the next entry at this many pixels per hour, then
     * clamped to the min/max height so short gaps stay readable and long gaps don't stretch the
     * email.
     */
    private static final int TIMELINE_PIXELS_PER_HOUR = 96;
    private static final int TIMELINE_MIN_ROW_HEIGHT = 80;
    private static final int TIMELINE_MAX_ROW_HEIGHT = 360;

    private TaskMailTemplateRenderer() {
    }

    /**
     * Reads sections by key, appends fragments to body in a kind-dependent order, then wraps the
     * body in the page shell. The section counter only advances for fragments actually emitted, so
     * numbering stays contiguous when sections are missing.
     */
    public static String render(TaskSpec task, TaskReportBuilder.Report report) {
        boolean isReport = task.isReport();
        // Non-report tasks validate the default template instead of the task's own one, so any
        // validation failure happens before any HTML is built.
        MailTemplate template = isReport ? task.mailTemplate() : MailTemplate.defaults();
        template.validate();
        // Each lookup may return null when the report has no section with that key, and every
        // later use of these is null-guarded.
        TaskReportBuilder.Section expense = find(report, "expense");
        TaskReportBuilder.Section todos = find(report, "todo");
        TaskReportBuilder.Section study = find(report, "study");
        // The daily layout needs both the DAILY_REPORT kind and an expense section, because the
        // asset overview and the account table read their unavailable-data messages from the
        // expense detail.
        boolean daily = "DAILY_REPORT".equals(task.kind()) && expense != null;
        StringBuilder body = new StringBuilder();
        // Starts at 1 and is post-incremented on each emitted section. For example, a daily report
        // with income and net gets accounts 01, cash flow 02, income 03 and net 04.
        int section = 1;
        if (daily) {
            body.append(assetOverview(report, expense));
            body.append(accountSection(report.accounts(), expense, section++));
        }
        // Weekly and monthly reports replace the whole per-section layout with periodReview, which
        // numbers its own headings from 1.
        boolean periodic = "WEEKLY_REPORT".equals(task.kind()) || "MONTHLY_REPORT".equals(task.kind());
        if (periodic) {
            body.append(periodReview(task, report));
        } else {
            if (expense != null) {
                body.append(cashflowSection(expense, section++, daily));
                // Keeps only the part of the expense detail before the first asset-balance marker,
                // then keeps only lines with the ranking, category, bullet or remainder prefixes.
                // Because detail() colours exactly those prefixes with its data colour, every
                // surviving line renders in RED.
                body.append(detail(expense.detail().split("\n资产余额（", 2)[0]
                        .lines()
                        .filter(line -> line.startsWith("大额") || line.startsWith("分类")
                                || line.startsWith("• ") || line.startsWith("其余"))
                        .collect(Collectors.joining("\n")), RED));
            }
            TaskReportBuilder.Section income = find(report, "income");
            if (income != null) {
                body.append(sectionHeading(section++, "收入与大额进账", "INCOME"))
                        .append(comparisonTable(income, "本期与上期对比"))
                        .append(detail(income.detail(), GREEN));
            }
            TaskReportBuilder.Section net = find(report, "net");
            if (net != null) {
                body.append(sectionHeading(section++, "收支结余", "NET CASH FLOW"))
                        .append(comparisonTable(net, "本期与上期对比"))
                        .append(detail(net.detail()));
            }
            // The timeline only appears on daily reports and only when it has entries, so an empty
            // list never produces a bare heading.
            if ("DAILY_REPORT".equals(task.kind()) && !report.timeline().isEmpty()) {
                body.append(timelineSection(report.timeline(), section++));
            }
            // Progress receives the counter without incrementing it because it is always the last
            // numbered section in this branch.
            if (todos != null || study != null) {
                body.append(progressSection(todos, study, report.timeline(), section));
            }
        }
        // Reminders (non-report tasks) carry their message in report.text(), appended after any
        // sections that were found.
        if (!isReport) {
            body.append(paragraph(report.text(), INK));
        }
        // For reports, the comparison suffix is stripped from the report date. Reminders use a
        // fixed label, which formattedDate and footerDate pass through unchanged because it
        // doesn't match the yyyy-MM-dd pattern.
        String date = isReport ? currentPeriod(report.date()) : "任务提醒";
        String formattedDate = formattedDate(date);
        // Reminders use the task title as the hero heading. Reports pick a fixed English tagline
        // by kind, and any kind other than weekly or monthly falls to the daily wording.
        String heading = !isReport ? task.title()
                : switch (task.kind()) {
                    case "WEEKLY_REPORT" -> "A week, reflected.";
                    case "MONTHLY_REPORT" -> "A month, reimagined.";
                    default -> "A day, recorded.";
                };
        String subtitle = !isReport ? "" : switch (task.kind()) {
            case "WEEKLY_REPORT" -> "看见进展，理解阻碍，让下周更有重点。";
            case "MONTHLY_REPORT" -> "回望投入与收获，为下个月做一次清醒的取舍。";
            default -> "把今天，留在这里。";
        };
        String type = !isReport ? "TASK REMINDER"
                : "DAILY_REPORT".equals(task.kind()) ? "PRIVATE DAILY REPORT" : "PRIVATE PERIOD REPORT";
        // A blank timestamp drops the whole line instead of leaving an empty label.
        String generated = report.generatedAt().isBlank() ? ""
                : "<div style='margin-top:8px;font-size:10px;color:" + MUTED + "'>生成于 "
                + escape(report.generatedAt()) + "</div>";
        // The partial-data notice is placed after the body inside the same container, so it always
        // follows the last section.
        String partial = report.partial()
                ? "<p style='margin:24px 0 0;padding:12px 14px;background:#fff4e5;"
                + "color:#8c5b18;font-size:12px;line-height:1.8'>部分来源暂不可用，已在对应栏目标注。</p>"
                : "";

        // Page shell. Outer and paper tables centre a max-680px sheet. Media queries collapse
        // padding under 500px, stack timeline title and amount under 420px, and keep sections
        // together when printed. The class names here match those set by the fragment builders.
        return "<!doctype html><html lang='zh-CN'><head>"
                + "<meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1.0'>"
                + "<style>@media(max-width:500px){.outer-cell{padding:0!important}"
                + ".paper-cell{padding:30px 22px!important}.paper{box-shadow:none!important}"
                + ".account-table{font-size:10px!important}.hero-title{font-size:43px!important}}"
                + "@media(max-width:420px){.timeline-time{width:38px!important;"
                + "padding-right:10px!important;font-size:10px!important}"
                + ".timeline-content{padding-left:12px!important}"
                + ".timeline-title,.timeline-amount{display:block!important;width:auto!important}"
                + ".timeline-title{padding-right:0!important}"
                + ".timeline-amount{padding-top:4px!important;text-align:left!important}}"
                + "@media print{body{background:#fff!important}.outer-cell{padding:0!important}"
                + ".paper{max-width:none!important;box-shadow:none!important}.section-block{break-inside:avoid}}"
                + "</style></head>"
                + "<body style='margin:0;background:#ebebe9;color:" + INK + ";"
                + "font-family:-apple-system,BlinkMacSystemFont,\"Helvetica Neue\",\"PingFang SC\","
                + "\"Microsoft YaHei\",sans-serif'>"
                + "<table class='outer' role='presentation' width='100%' cellspacing='0' cellpadding='0'>"
                + "<tr><td class='outer-cell' align='center' style='padding:22px 10px'>"
                + "<table class='paper' role='presentation' width='100%' cellspacing='0' cellpadding='0' "
                + "style='max-width:680px;background:#ffffff;box-shadow:0 12px 42px #00000007'>"
                + "<tr><td class='paper-cell' style='padding:44px 48px 32px'>"
                + "<table role='presentation' width='100%' cellspacing='0' cellpadding='0'>"
                + "<tr><td style='font-family:Georgia,\"Songti SC\",serif;font-size:24px;font-weight:700;"
                + "letter-spacing:-1.4px'>ferngate.</td>"
                + "<td align='right' style='font-size:9px;letter-spacing:1.4px;color:" + MUTED + "'>" + type + "</td></tr></table>"
                + "<div style='margin-top:61px;font-size:10px;color:" + MUTED + ";letter-spacing:.6px'>"
                + escape(formattedDate) + "</div>"
                + "<h1 class='hero-title' style='margin:16px 0 0;font-family:Georgia,\"Songti SC\",serif;"
                + "font-size:54px;font-size:clamp(43px,8.5vw,62px);font-weight:400;letter-spacing:-2.6px;"
                + "line-height:1.17;color:" + INK + "'>" + escape(heading) + "</h1>"
                + (subtitle.isBlank() ? ""
                : "<div style='margin-top:19px;font-size:13px;color:#666'>" + escape(subtitle) + "</div>")
                + generated
                + "<div style='margin-top:38px'>" + body + partial + "</div>"
                + "<div style='margin-top:52px;padding-top:25px;border-top:1px solid #222'>"
                + "<div style='font-family:Georgia,\"Songti SC\",serif;font-size:24px;letter-spacing:-.7px'>"
                + (periodic ? "Make room for what matters." : "Until tomorrow.") + "</div>"
                + "<p style='font-size:11px;color:#888;line-height:2;max-width:440px;margin:14px 0 0'>"
                + (periodic ? "复盘不是给自己打分，而是找到下一步更值得投入的事。邮件中的问题供你思考，不代表系统对原因的判断。" : "记录不只是关于数字，也关于那些认真度过的时刻。"
                + "今天已经写下，明天继续。")
                + "</p></div>"
                + "<table role='presentation' width='100%' cellspacing='0' cellpadding='0' style='margin-top:20px'>"
                + "<tr><td style='font-size:10px;color:" + MUTED + "'>ferngate. / PERSONAL ARCHIVE</td>"
                + "<td align='right' style='font-size:10px;color:" + MUTED + "'>"
                + escape(footerDate(date)) + "</td></tr></table></td></tr></table>"
                + "</td></tr></table></body></html>";
    }

    /**
     * Produces the weekly or monthly review: an intro panel, a fixed route line, then, for each
     * present section key in a kind-specific order, a heading, comparison table, detail and prompt
     * question, and finally a next-step checklist.
     */
    private static String periodReview(TaskSpec task, TaskReportBuilder.Report report) {
        boolean monthly = "MONTHLY_REPORT".equals(task.kind());
        StringBuilder html = new StringBuilder();
        html.append("<div style='padding:20px;background:").append(monthly ? "#edf1f7" : "#f0f6f2")
                .append(";border-left:3px solid ").append(monthly ? BALANCE : GREEN).append("'>")
                .append(paragraph(monthly ? "月度复盘 · 留出 20 分钟，先看事实，再做取舍。"
                        : "每周复盘 · 留出 10 分钟，先肯定进展，再安排下一步。", INK))
                .append(paragraph("统计范围：" + report.date(), MUTED))
                .append(paragraph("仅展示已启用栏目的已记录数据；未记录不等于没有发生。", MUTED))
                .append("</div>");
        // Shared by every emitted review heading and by the closing next-step heading, so missing
        // sections leave no numbering gaps.
        int number = 1;
        html.append(paragraph(monthly ? "资产体检 → 收支结构 → 成长盘点 → 下月取舍"
                : "执行回顾 → 学习节奏 → 大额收支 → 资产检查", monthly ? BALANCE : GREEN));
        if (monthly) {
            html.append(paragraph("自然月天数不同，总量变化不等于日均投入或效率变化。", MUTED));
        }
        for (String key : monthly
                ? List.of("assets", "net", "income", "expense", "study", "todo")
                : List.of("todo", "study", "expense", "income", "net", "assets")) {
            TaskReportBuilder.Section section = find(report, key);
            if (section == null) {
                continue;
            }
            // "assets" has no explicit case and takes the default title, while in the question
            // switch below the default is the study prompt instead.
            String title = switch (key) {
                case "todo" -> "执行 · 从计划到成果";
                case "expense" -> "支出 · 钱是否花在值得的地方";
                case "income" -> monthly ? "收入结构 · 这个月的资金来源" : "进账 · 本周的大额收入";
                case "net" -> "收支结余 · 流入与流出之后";
                case "study" -> monthly ? "成长盘点 · 投入是否形成积累" : "成长 · 时间投向了哪里";
                default -> monthly ? "资产体检 · 各账户月末变化" : "资产检查 · 各账户周末变化";
            };
            html.append(sectionHeading(number++, title, "REVIEW"));
            html.append(comparisonTable(section, monthly ? "本期与上期对比 · 上月 / 上上月"
                    : "本期与上期对比 · 上周 / 上上周"));
            if ("todo".equals(key)) {
                html.append(monthly ? paragraph("月报仅展示汇总，不逐项罗列待办；完整事项请在日历查看。", MUTED)
                        : todoDetails(section.detail()));
                if (monthly && section.detail().contains("本期数据暂不可用")) {
                    html.append(paragraph("本期数据暂不可用。", MUTED));
                }
            } else {
                html.append(detail(section.detail(), financialColor(key)));
            }
            // Every switch arm is fixed text chosen only by key and by monthly versus weekly;
            // nothing here depends on the section's numbers.
            String question = switch (key) {
                case "todo" -> monthly ? "哪些完成项真正推动了月度目标？哪些反复搁置的事项应当拆分、委托或放弃？"
                        : "挑一件最有价值的完成项：什么方法值得重复？再挑一件未完成项：下一步能否缩小到 15 分钟内开始？";
                case "expense" -> monthly ? "哪些支出持续改善生活，哪些只是惯性消费？检查订阅和一次性大额支出，再决定下月的一个调整。"
                        : "支出变化来自必要投入、一次性购买还是习惯变化？选一笔最值得和一笔可避免的支出，说明原因。";
                case "income" -> monthly ? "收入来源是否过于集中？一次性进账与持续收入应分开考虑，不把偶发收入当作下月承诺。"
                        : "哪些是稳定进账，哪些只是一次性收入？下周有哪些需要确认的款项？";
                case "net" -> "结余是否覆盖了预期储蓄？负结余可能来自一次性投入，请结合具体流水判断。";
                case "assets" -> "余额变化可能包含新增资金、转账和校准；先核对账本，再判断真实积累。";
                default -> monthly ? "这些学习投入产出了什么作品、能力或解决方案？下月保留一个主攻方向，并安排一次可检验的输出。"
                        : "本周学到的内容，有哪一条能立即用起来？为下周安排一个具体学习时段和一个小输出。";
            };
            html.append(paragraph("复盘问题 · " + question, BALANCE));
            if ("expense".equals(key)) {
                html.append(paragraph("不同币种分别统计；支出增减不等于好坏，也不代表收入或结余变化。", MUTED));
            }
        }
        // Uses the counter value left after the loop, so with four present sections this heading
        // is 05.
        html.append(sectionHeading(number, monthly ? "下月 · 做更少，但更重要的事" : "下周 · 把复盘变成行动", "NEXT STEP"));
        html.append(paragraph("以下是填写提示，不是系统生成的目标；请在资料或待办中记录你的答案。", MUTED));
        // Each prompt is rendered as its own bordered box; the lists are fixed and contain no
        // report data.
        for (String item : monthly ? List.of("继续：一个已验证有效的方法，以及支持它的事实。",
                "停止：一项低价值投入，把释放的时间留给什么？",
                "开始：下月最重要的一个结果，写清验收标准与检查日期。",
                "第一步：未来 48 小时能完成的动作，以及预留的时间。")
                : List.of("保留：本周最有效的一个做法。", "调整：一个阻碍，以及下次遇到时的应对方式。",
                "聚焦：下周最多三件重要事项，分别写下第一步与完成标准。", "留白：给意外和休息预留空间，不把未完成事项全部照搬。")) {
            html.append("<div style='margin-top:14px;padding:14px 16px;border:1px solid #e5e9ed;border-radius:8px'>")
                    .append(paragraph(item, INK)).append("</div>");
        }
        return html.toString();
    }

    /**
     * Renders a four-column table (label, current, previous, change) from the section's metrics,
     * with all cell text escaped.
     */
    private static String comparisonTable(TaskReportBuilder.Section section, String caption) {
        // A section without metrics yields nothing, not even the caption, so callers can append
        // the result unconditionally.
        if (section.metrics().isEmpty()) {
            return "";
        }
        StringBuilder html = new StringBuilder("<table width='100%' cellspacing='0' cellpadding='0' " +
                "style='margin-top:16px;font-size:11px;border-collapse:collapse;table-layout:fixed'>" +
                "<caption style='text-align:left;padding-bottom:10px;color:#777'>" + escape(caption)
                + "</caption><thead><tr>");
        for (String header : List.of("指标", "本期", "上期", "变化")) {
            html.append("<th scope='col' style='text-align:left;padding:10px 4px;" +
                    "border-bottom:1px solid #ddd'>").append(header).append("</th>");
        }
        html.append("</tr></thead><tbody>");
        // The row order follows the metrics list as built by the report, with no sorting here.
        for (TaskReportBuilder.Metric metric : section.metrics()) {
            html.append("<tr>");
            List<String> values = List.of(metric.label(), metric.current(), metric.previous(), metric.change());
            for (int index = 0; index < values.size(); index++) {
                String value = values.get(index);
                // The label column is always INK. A value containing an unavailable,
                // not-comparable or not-present marker is muted, and any other value takes the
                // section key's colour, such as RED for expense.
                String color = index == 0 ? INK
                        : value.contains("不可用") || value.contains("无法比较") || value.contains("未出现")
                        ? MUTED : financialColor(section.key());
                html.append("<td style='vertical-align:top;padding:12px 4px;border-bottom:1px solid #eee;" +
                        "overflow-wrap:anywhere;line-height:1.8;color:")
                        .append(color).append("'>").append(escape(value)).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</tbody></table>").toString();
    }

    /**
     * Sums account balances per currency and shows one large figure per currency, never converting
     * between currencies.
     */
    private static String assetOverview(
            TaskReportBuilder.Report report,
            TaskReportBuilder.Section expense
    ) {
        // LinkedHashMap keeps currencies in the order accounts first mention them. merge with
        // BigDecimal::add accumulates, so two CNY accounts of 100 and 50.5 give one CNY entry of
        // 150.5.
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        report.accounts().forEach(account -> totals.merge(
                account.currency(),
                decimal(account.balance()),
                BigDecimal::add
        ));
        // The empty-state wording depends on a marker in the expense detail: data that couldn't be
        // fetched is worded differently from data that was never set up.
        String nonAmount = expense.detail().contains("资产余额与账户流水暂不可用")
                ? "资产数据暂不可用"
                : "尚未设置资产账户";
        StringBuilder amount = new StringBuilder();
        if (totals.isEmpty()) {
            amount.append("<div style='font-size:24px;color:#999;margin-top:14px'>")
                    .append(nonAmount).append("</div>");
        } else {
            for (Map.Entry<String, BigDecimal> total : totals.entrySet()) {
                amount.append("<div style='margin-top:8px;font-size:clamp(38px,8vw,54px);" +
                        "letter-spacing:-2px;font-weight:450;font-variant-numeric:tabular-nums;color:")
                        .append(BALANCE).append("'>")
                        .append("<span style='font-size:23px;vertical-align:9%;margin-right:6px'>")
                        .append(currencySymbol(total.getKey())).append("</span>")
                        .append(format(total.getValue())).append("</div>");
            }
        }
        // The account count uses every account, including those whose balance failed to parse and
        // was summed as zero.
        String currencies = totals.isEmpty() ? "" : String.join("、", totals.keySet());
        return "<div style='border-top:1px solid #222;margin-top:48px;padding-top:24px'>"
                + "<div style='font-size:10px;color:" + MUTED + ";letter-spacing:.4px'>TOTAL ASSETS / 资产余额</div>"
                + amount
                + "<div style='margin-top:14px;font-size:11px;color:#929292'>"
                + report.accounts().size() + " 个账户"
                + (currencies.isBlank() ? "" : "　" + escape(currencies)) + "　截至报告日</div></div>";
    }

    /**
     * Lists each account with balance, income and expense. The caller always passes a non-null
     * expense section, which is needed for the empty-state message.
     */
    private static String accountSection(
            List<TaskReportBuilder.AccountSummary> accounts,
            TaskReportBuilder.Section expense,
            int number
    ) {
        StringBuilder html = sectionHeading(number, "资产明细", "ACCOUNTS");
        // With no accounts, only the heading and one muted line are returned, reusing the same
        // unavailable-data marker as assetOverview.
        if (accounts.isEmpty()) {
            String text = expense.detail().contains("资产余额与账户流水暂不可用")
                    ? "资产与账户流水暂不可用。"
                    : "尚未建立资产账户。";
            return html.append(paragraph(text, MUTED)).toString();
        }
        html.append("<table class='account-table' role='presentation' width='100%' " +
                "cellspacing='0' cellpadding='0' style='margin-top:8px;table-layout:fixed'>")
                .append("<tr style='color:" + "#929292" + ";font-size:10px'>" +
                        "<td width='43%' style='padding:10px 0;border-bottom:1px solid #333'>账户</td>" +
                        "<td align='right' width='19%' style='padding:10px 0;border-bottom:1px solid #333'>余额</td>" +
                        "<td align='right' width='19%' style='padding:10px 0;border-bottom:1px solid #333'>收入</td>" +
                        "<td align='right' width='19%' style='padding:10px 0;border-bottom:1px solid #333'>支出</td></tr>");
        // Balance, income and expense strings are shown as received. zero() only decides whether
        // income or expense becomes a muted dash, so "0", "0.00" and non-numeric text all show as
        // "—".
        for (TaskReportBuilder.AccountSummary account : accounts) {
            html.append("<tr style='font-size:11px'>")
                    .append("<td style='padding:12px 4px 12px 0;font-weight:560'>")
                    .append(escape(account.name()))
                    .append("<div style='margin-top:4px;font-size:9px;color:#aaa'>")
                    .append(escape(account.currency())).append("</div></td>")
                    .append("<td align='right' style='padding:12px 0;font-variant-numeric:tabular-nums'>")
                    .append(escape(account.balance())).append("</td>")
                    .append("<td align='right' style='padding:12px 0;font-variant-numeric:tabular-nums;" +
                            "font-weight:650;color:")
                    .append(zero(account.income()) ? MUTED : GREEN).append("'>")
                    .append(zero(account.income()) ? "—" : escape(account.income()))
                    .append("</td>")
                    .append("<td align='right' style='padding:12px 0;font-variant-numeric:tabular-nums;" +
                            "font-weight:650;color:")
                    .append(zero(account.expense()) ? MUTED : RED).append("'>")
                    .append(zero(account.expense()) ? "—" : escape(account.expense()))
                    .append("</td></tr>");
        }
        return html.append("</table><p style='margin:14px 0 0;font-size:10px;color:#999;line-height:1.8'>" +
                "— 表示该账户本期无收支。不同币种分别统计，不跨币种折算。</p>").toString();
    }

    /**
     * Renders expense metrics as three stats per metric (current, previous, percent change), plus
     * an absolute-change line when the figure moved.
     */
    private static String cashflowSection(
            TaskReportBuilder.Section expense,
            int number,
            boolean daily
    ) {
        // Daily emails use a fixed heading, while other kinds reuse the section's own title.
        String title = daily ? "收支概况" : expense.title();
        StringBuilder html = sectionHeading(number, title, "CASH FLOW");
        // Without metrics, the raw detail is the only content.
        if (expense.metrics().isEmpty()) {
            return html.append(detail(expense.detail())).toString();
        }
        // Each metric is one currency or category row from the builder; its label is also passed
        // to currencySymbol by absoluteChange.
        for (TaskReportBuilder.Metric metric : expense.metrics()) {
            html.append("<div style='margin-top:17px;font-size:9px;letter-spacing:.5px;color:")
                    .append(MUTED).append("'>")
                    .append(escape(metric.label())).append("</div>")
                    .append("<table role='presentation' width='100%' cellspacing='0' " +
                            "cellpadding='0' style='margin-top:7px'><tr>")
                    .append(stat("本期支出", metric.current(),
                            metric.current().equals("不可用") ? MUTED : RED))
                    .append(stat("上期支出", metric.previous(),
                            metric.previous().equals("不可用") ? MUTED : RED))
                    .append(stat("支出变化", percentChange(metric.change()),
                            metric.change().startsWith("+") ? RED
                                    : metric.change().startsWith("-") ? GREEN : INK))
                    .append("</tr></table>");
            // A flat or non-comparable change has no absolute amount worth showing, so the extra
            // line is skipped.
            if (!metric.change().equals("持平") && !metric.change().equals("无法比较")) {
                html.append("<div style='margin-top:15px;border-top:1px solid ")
                        .append(LINE)
                        .append(";padding-top:14px;display:block;font-size:11px;color:#888'>"
                                + "对比上期变化　<span style='color:")
                        .append(metric.change().startsWith("+") ? RED : GREEN).append("'>")
                        .append(escape(absoluteChange(metric))).append("</span></div>");
            }
        }
        // Notes for multi-currency or empty expense data come from markers in the detail text, and
        // daily emails suppress them.
        if (!daily && expense.detail().contains("按币种分别统计")) {
            html.append(paragraph("按币种分别统计，不跨币种折算。", MUTED));
        }
        if (!daily && expense.detail().contains("支出：无记录")) {
            html.append(paragraph("本期支出无记录。", MUTED));
        }
        return html.toString();
    }

    /**
     * Emits one third-width table cell. The label is inserted unescaped, so callers pass only
     * fixed labels, while the value is escaped.
     */
    private static String stat(String label, String value, String color) {
        return "<td valign='top' width='33.33%'><div style='font-size:10px;color:" + "#929292" + "'>"
                + label + "</div><div style='margin-top:10px;font-size:24px;letter-spacing:-1px;" +
                "font-weight:520;font-variant-numeric:tabular-nums;color:" + color + "'>"
                + escape(value) + "</div></td>";
    }

    /**
     * Draws the day's events as a two-column table: a right-aligned time gutter with a vertical
     * rule, and a content cell with type label, title, amount and detail.
     */
    private static String timelineSection(List<TaskReportBuilder.TimelineItem> items, int number) {
        StringBuilder html = sectionHeading(number, "一天的轨迹", "TIMELINE");
        html.append("<table class='timeline-table' role='presentation' width='100%' " +
                "cellspacing='0' cellpadding='0' style='margin-top:20px;table-layout:fixed;" +
                "border-collapse:collapse'>");
        for (int index = 0; index < items.size(); index++) {
            TaskReportBuilder.TimelineItem item = items.get(index);
            String color = switch (item.type()) {
                case "expense" -> RED;
                case "income" -> GREEN;
                case "study" -> "#303430";
                case "todo" -> GREEN;
                default -> "#8b8d88";
            };
            String typeLabel = switch (item.type()) {
                case "expense" -> "支出";
                case "income" -> "收入";
                case "study" -> "学习";
                case "todo" -> "待办完成";
                default -> "其他变动";
            };
            // Study entries carry a non-monetary amount, so it goes in a line under the title
            // instead of the right-hand amount column.
            boolean study = "study".equals(item.type());
            boolean hasAmount = item.amount() != null && !item.amount().isBlank();
            boolean sideAmount = hasAmount && !study;
            // The last row gets no fixed height and no bottom padding, because there is no
            // following time to measure against.
            boolean lastItem = index == items.size() - 1;
            int rowBottomPadding = lastItem ? 0 : 24;
            // Height is derived from this item's time and the next one's, so list order matters.
            // An unsorted or unparseable pair falls back to the minimum height.
            int rowHeight = lastItem ? 0 : timelineRowHeight(item.time(), items.get(index + 1).time());
            html.append("<tr class='timeline-item'><td class='timeline-time' width='44'")
                    .append(lastItem ? "" : " height='" + rowHeight + "'")
                    .append(" valign='top' align='right' style='")
                    .append(lastItem ? "" : "height:" + rowHeight + "px;")
                    .append("width:44px;padding:0 14px ").append(rowBottomPadding)
                    .append("px 0;border-right:1px solid #e2e3df;white-space:nowrap;" +
                            "font-size:11px;line-height:18px;color:#858782;font-weight:500;" +
                            "font-variant-numeric:tabular-nums'>")
                    .append(escape(item.time() == null || item.time().isBlank() ? "—" : item.time()))
                    .append("</td><td class='timeline-content' valign='top' style='padding:0 0 ")
                    .append(rowBottomPadding).append("px 18px'>")
                    .append("<div style='margin-bottom:5px;font-size:10px;line-height:18px;color:")
                    .append(color).append("'>").append(typeLabel).append("</div>")
                    .append("<table role='presentation' width='100%' cellspacing='0' " +
                            "cellpadding='0' style='table-layout:fixed;border-collapse:collapse'>"
                            + "<tr><td class='timeline-title' valign='top' style='padding:0 ")
                    .append(sideAmount ? "12" : "0")
                    .append("px 0 0;font-size:13px;font-weight:600;line-height:1.6;" +
                            "overflow-wrap:anywhere;word-wrap:break-word;word-break:break-word;color:")
                    .append(INK).append("'>")
                    .append(escape(item.title())).append("</td>");
            if (sideAmount) {
                html.append("<td class='timeline-amount' width='96' align='right' valign='top' " +
                        "style='width:96px;padding:0;font-size:13px;font-weight:600;" +
                        "line-height:1.6;font-variant-numeric:tabular-nums;" +
                        "overflow-wrap:anywhere;word-wrap:break-word;color:")
                        .append(color).append("'>")
                        .append(escape(item.amount())).append("</td>");
            }
            html.append("</tr></table>");
            if (study && hasAmount) {
                html.append("<div class='timeline-meta' style='margin-top:5px;font-size:11px;" +
                        "line-height:1.6;color:#747772;overflow-wrap:anywhere'>").append(escape(item.amount()))
                        .append("</div>");
            }
            if (item.detail() != null && !item.detail().isBlank()) {
                html.append("<div class='timeline-detail' style='margin-top:4px;font-size:11px;" +
                        "line-height:1.6;color:#8d8f8b;overflow-wrap:anywhere'>")
                        .append(escape(item.detail())).append("</div>");
            }
            html.append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    /**
     * Returns a pixel height proportional to the minutes between two HH:mm times, rounded to the
     * nearest pixel and clamped to 80..360.
     */
    private static int timelineRowHeight(String current, String next) {
        int currentMinute = timelineMinute(current);
        int nextMinute = timelineMinute(next);
        if (currentMinute < 0 || nextMinute <= currentMinute) {
            return TIMELINE_MIN_ROW_HEIGHT;
        }
        // Adding 30 before dividing by 60 rounds half up. For example 09:00 to 10:30 is 90
        // minutes: (90×96+30)/60 = 144 px. A 30-minute gap gives 48 and clamps to 80, and a 4-hour
        // gap gives 384 and clamps to 360.
        int proportionalHeight = ((nextMinute - currentMinute) * TIMELINE_PIXELS_PER_HOUR + 30) / 60;
        return Math.max(TIMELINE_MIN_ROW_HEIGHT, Math.min(TIMELINE_MAX_ROW_HEIGHT, proportionalHeight));
    }

    /**
     * Accepts only zero-padded 24-hour HH:mm. "09:05" gives 545, while "9:05", "24:00" or null
     * give -1.
     */
    private static int timelineMinute(String time) {
        if (time == null || !time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            return -1;
        }
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    private static String progressSection(
            TaskReportBuilder.Section todos,
            TaskReportBuilder.Section study,
            List<TaskReportBuilder.TimelineItem> timeline,
            int number
    ) {
        StringBuilder html = sectionHeading(number, "待办与学习", "PROGRESS");
        if (todos != null) {
            Map<String, String> values = new HashMap<>();
            // Metrics are keyed by label; a repeated label keeps its last value.
            todos.metrics().forEach(metric -> values.put(metric.label(), metric.current()));
            String rate = values.getOrDefault("完成率", "不适用");
            String total = values.getOrDefault("应办（项）", "0");
            String completed = values.getOrDefault("已完成（项）", "0");
            // Counts pass through decimal(), so non-numeric text counts as 0 and fractions
            // truncate: "3.9" gives 3.
            int totalCount = integer(total);
            int completedCount = integer(completed);
            // Floored at zero so completed > total never shows a negative remainder. For example
            // total 5 and completed 2 give 3 remaining.
            int remaining = Math.max(0, totalCount - completedCount);
            html.append("<table role='presentation' width='100%' cellspacing='0' cellpadding='0' style='margin-top:17px'><tr>")
                    .append(stat("完成率", rate, INK))
                    .append(stat("已完成", completedCount + " 项", INK))
                    .append(stat("进行中", remaining + " 项", INK))
                    .append("</tr></table>");
            if (totalCount > 0) {
                // The guard above prevents division by zero, and the clamp keeps the bar within
                // 0..100%. 2 of 5 gives 40, and 7 of 5 is capped at 100.
                int percent = Math.min(100, Math.max(0, completedCount * 100 / totalCount));
                html.append("<table role='presentation' width='100%' cellspacing='0' cellpadding='0' "
                        + "style='height:3px;margin-top:20px;background:#ececeb'>"
                        + "<tr><td width='")
                        .append(percent).append("%' style='height:3px;background:").append(GREEN)
                        .append("'></td><td></td></tr></table>");
            }
            String todoDetail = todoDetails(todos.detail());
            if (!todoDetail.isBlank()) {
                html.append(todoDetail);
            }
        }
        // Study minutes and sessions default to "0" when their metric is absent, through value().
        if (study != null) {
            String minutes = value(study, "学习时长（分钟）");
            String sessions = value(study, "学习记录（条）");
            html.append("<table role='presentation' width='100%' cellspacing='0' " +
                    "cellpadding='0' style='padding-top:21px;margin-top:15px'><tr>" +
                    "<td style='font-size:12px'>已记录学习时长</td>" +
                    "<td align='right' style='font-size:19px;font-variant-numeric:tabular-nums'>")
                    .append(escape(minutes))
                    .append(" <span style='font-size:11px;color:#aaa'>分钟</span></td></tr>")
                    .append("<tr><td style='padding-top:6px;font-size:10px;color:") .append("#999").append("'>学习记录</td>"
                    + "<td align='right' style='padding-top:6px;font-size:11px;color:#888'>")
                    .append(escape(sessions)).append(" 条</td></tr></table>");
            // Study entries come from the timeline, not the study section, so the per-entry list
            // is empty when the timeline has none.
            List<TaskReportBuilder.TimelineItem> studyItems = timeline.stream()
                    .filter(item -> "study".equals(item.type()))
                    .toList();
            if (!studyItems.isEmpty()) {
                html.append("<div style='margin-top:20px;font-size:10px;color:")
                        .append("#929292").append("'>学习记录明细</div>");
                for (TaskReportBuilder.TimelineItem item : studyItems) {
                    html.append("<table role='presentation' width='100%' "
                            + "cellspacing='0' cellpadding='0' style='table-layout:fixed;margin-top:8px'>"
                            + "<tr><td style='font-size:11px;font-weight:600;line-height:1.5;word-break:break-word'>")
                            .append(escape(item.title())).append("</td>"
                            + "<td width='132' align='right' valign='top' "
                            + "style='padding-left:8px;white-space:nowrap;font-size:10px;color:")
                            .append("#666").append("'>")
                            .append(escape(item.amount())).append("</td></tr>"
                            + "<tr><td colspan='2' style='padding-top:2px;font-size:10px;color:")
                            .append("#999").append("'>")
                            .append(escape(item.detail())).append("</td></tr></table>");
                }
            }
        }
        return html.toString();
    }

    private static String todoDetails(String detail) {
        StringBuilder html = new StringBuilder();
        // Starts empty, so bullets before any heading are treated as unfinished (○, RED).
        String current = "";
        for (String line : detail.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            if ("已完成".equals(line) || "尚未完成".equals(line)) {
                current = line;
                html.append("<div style='margin-top:24px;font-size:11px;color:")
                        .append("#999").append("'>").append(line).append("</div>");
                continue;
            }
            // Bullets must start with the bullet character followed by a space, matching the two
            // characters stripped below.
            if (!line.startsWith("• ")) {
                html.append(paragraph(line, MUTED));
                continue;
            }
            // Splits at the first " · ": text before it is a date-like prefix and the rest is
            // content. Without a separator the whole entry is content and no date span is added.
            String entry = line.substring(2);
            int separator = entry.indexOf(" · ");
            String date = separator < 0 ? "" : entry.substring(0, separator);
            String content = separator < 0 ? entry : entry.substring(separator + 3);
            // Only the completed group gets the check mark and GREEN; every other group name,
            // including the unfinished one, gets ○ and RED.
            String mark = "已完成".equals(current) ? "✓" : "○";
            String color = "已完成".equals(current) ? GREEN : RED;
            html.append("<table role='presentation' width='100%' cellspacing='0' " +
                            "cellpadding='0' " +
                            "style='font-size:12px'><tr><td width='26' valign='top' " +
                            "style='padding:8px 0;color:")
                    .append(color).append("'>").append(mark)
                    .append("</td><td style='padding:8px 0;line-height:1.6'>")
                    .append(escape(content));
            if (!date.isBlank()) {
                html.append("<span style='margin-left:8px;font-size:10px;color:")
                        .append("#999")
                        .append(";white-space:nowrap'>")
                        .append(escape(date)).append("</span>");
            }
            html.append("</td></tr></table>");
        }
        return html.toString();
    }

    /**
     * Returns a StringBuilder so callers can append their section body directly. The number is
     * zero-padded with Locale.ROOT, so 3 renders as "03 /" with ASCII digits. The metadata is
     * inserted unescaped and callers pass fixed English tags.
     */
    private static StringBuilder sectionHeading(int number, String title, String metadata) {
        return new StringBuilder("<div class='section-block' style='margin-top:45px'><table role='presentation' width='100%' cellspacing='0' cellpadding='0'>"
                + "<tr><td style='font-size:15px;font-weight:600;letter-spacing:-.3px;color:")
                .append(INK).append("'><span style='font-size:10px;color:#a6a6a6;margin-right:12px'>")
                .append(String.format(Locale.ROOT, "%02d /", number)).append("</span>")
                .append(escape(title)).append("</td><td align='right' style='font-size:10px;color:#a6a6a6;letter-spacing:.6px'>")
                .append(metadata).append("</td></tr></table></div>");
    }

    /**
     * Maps a section key to its value colour; any key other than expense or income renders in INK.
     */
    private static String financialColor(String key) {
        return switch (key) {
            case "expense" -> RED;
            case "income" -> GREEN;
            default -> INK;
        };
    }

    private static String detail(String detail) {
        return detail(detail, INK);
    }

    /**
     * Splits on any line break and drops blank lines. Lines with the bullet, remainder, ranking or
     * category prefixes are data and take dataColor, while all other lines are muted commentary.
     */
    private static String detail(String detail, String dataColor) {
        StringBuilder html = new StringBuilder("<div style='margin-top:12px'>");
        for (String line : detail.split("\\R")) {
            if (!line.isBlank()) {
                boolean data = line.startsWith("•") || line.startsWith("其余")
                        || line.startsWith("大额") || line.startsWith("分类");
                html.append(paragraph(line, data ? dataColor : MUTED));
            }
        }
        return html.append("</div>").toString();
    }

    /**
     * Every free-text line in the email passes through here, so all of it is escaped and styled
     * identically.
     */
    private static String paragraph(String value, String color) {
        return "<p style='margin:7px 0;font-size:11px;line-height:1.8;color:" + color + "'>"
                + escape(value) + "</p>";
    }

    /**
     * Returns the first section with the key, or null. A duplicate key is ignored after its first
     * occurrence.
     */
    private static TaskReportBuilder.Section find(TaskReportBuilder.Report report, String key) {
        return report.sections().stream()
                .filter(section -> key.equals(section.key()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Keeps only the text before the first comparison separator, so "<period> · 对比 <previous>"
     * yields "<period>". Null or blank gives "".
     */
    private static String currentPeriod(String dateLabel) {
        if (dateLabel == null || dateLabel.isBlank()) {
            return "";
        }
        return dateLabel.split(" · 对比 ", 2)[0];
    }

    /**
     * Only strict yyyy-MM-dd strings are reformatted, as an English weekday and full month,
     * upper-cased. Ranges such as weekly labels are returned unchanged.
     */
    private static String formattedDate(String value) {
        if (value != null && value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return LocalDate.parse(value)
                    .format(DateTimeFormatter.ofPattern("EEEE / MMMM d, yyyy", Locale.ENGLISH))
                    .toUpperCase(Locale.ROOT);
        }
        return value == null ? "" : value;
    }

    /**
     * Same matching rule as formattedDate, but in the short "d MMM yyyy" form, upper-cased.
     */
    private static String footerDate(String value) {
        if (value != null && value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return LocalDate.parse(value)
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
                    .toUpperCase(Locale.ROOT);
        }
        return value == null ? "" : value;
    }

    /**
     * Returns the current value of the first metric with this exact label, or "0" when none
     * matches.
     */
    private static String value(TaskReportBuilder.Section section, String label) {
        return section.metrics().stream()
                .filter(metric -> label.equals(metric.label()))
                .map(TaskReportBuilder.Metric::current)
                .findFirst()
                .orElse("0");
    }

    /**
     * CNY in any case maps to ¥, and other codes are prefixed with a trailing space, so "USD"
     * gives "USD ".
     */
    private static String currencySymbol(String currency) {
        return "CNY".equalsIgnoreCase(currency) ? "¥" : currency + " ";
    }

    /**
     * Accepts only plain signed decimals. Grouping commas, currency marks, exponents or "5." make
     * the value ZERO instead of throwing, so "1,200.00" counts as zero.
     */
    private static BigDecimal decimal(String value) {
        return value != null && value.matches("[-+]?\\d+(?:\\.\\d+)?")
                ? new BigDecimal(value) : BigDecimal.ZERO;
    }

    /**
     * Always two decimals with half-up rounding and no exponent: 12.345 gives "12.35" and 100
     * gives "100.00".
     */
    private static String format(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * True for any zero value and also for anything decimal() cannot parse.
     */
    private static boolean zero(String value) {
        return decimal(value).signum() == 0;
    }

    /**
     * intValue() truncates toward zero, so fractional counts drop their fraction.
     */
    private static int integer(String value) {
        return decimal(value).intValue();
    }

    /**
     * Takes the part before the full-width parenthesis as the amount, swaps its sign for a spaced
     * symbol, and inserts the currency from the metric label. For example label "CNY" and
     * "-12.50（-8.3%）" give "− ¥12.50".
     */
    private static String absoluteChange(TaskReportBuilder.Metric metric) {
        String change = metric.change();
        int percentStart = change.indexOf('（');
        String number = percentStart >= 0 ? change.substring(0, percentStart) : change;
        String sign = number.startsWith("+") ? "+ " : number.startsWith("-") ? "− " : "";
        return sign + currencySymbol(metric.label()) + number.replaceFirst("^[+-]", "");
    }

    /**
     * Returns the text inside the full-width parentheses, or the whole change when they are absent
     * or out of order: "+12.50（+8.3%）" gives "+8.3%", and "持平" is returned unchanged.
     */
    private static String percentChange(String change) {
        int start = change.indexOf('（');
        int end = change.indexOf('）');
        return start >= 0 && end > start ? change.substring(start + 1, end) : change;
    }

    /**
     * Null becomes "", so callers can pass optional fields straight in; HtmlUtils escapes the HTML
     * special characters.
     */
    private static String escape(String value) {
        return HtmlUtils.htmlEscape(value == null ? "" : value);
    }
}
