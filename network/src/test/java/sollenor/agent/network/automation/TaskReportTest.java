package sollenor.agent.network.automation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import sollenor.agent.network.automation.model.MailTemplate;
import sollenor.agent.network.automation.model.TaskSpec;
import sollenor.agent.network.automation.service.TaskMailTemplateRenderer;
import sollenor.agent.network.automation.service.TaskReportBuilder;
import sollenor.agent.network.daily.model.DailyEventModels.TodoOccurrence;
import sollenor.agent.network.daily.service.DailyEventService;
import sollenor.agent.network.dailycontext.service.DailyContextService;
import sollenor.agent.network.record.service.RecordService;
import sollenor.agent.network.study.service.StudyService;
import sollenor.stubs.weather.WeatherStandIn;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Report and domain reads over rows inserted with SQL, through the application context. */
@SpringBootTest
class TaskReportTest {

    @TempDir
    static Path root;

    /**
     * Started when the class loads, so its base URL exists when the property source runs; it is
     * closed after all tests.
     */
    static WeatherStandIn weather = WeatherStandIn.start(0);

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("sollenor.storage.root", root::toString);
        registry.add("sollenor.weather.base-url", weather::baseUrl);
        registry.add("sollenor.weather.location", () -> "杭州");
    }

    @AfterAll
    static void stop() {
        weather.close();
    }

    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    @Autowired JdbcTemplate jdbc;
    @Autowired TaskReportBuilder reports;
    @Autowired DailyEventService daily;
    @Autowired StudyService study;
    @Autowired RecordService records;
    @Autowired DailyContextService context;

    void account(String owner, String id, String name, String currency, String createdAt) {
        jdbc.update("INSERT INTO finance_account(id, owner_id, name, currency, created_at) VALUES (?, ?, ?, ?, ?)", id, owner, name, currency, createdAt);
    }

    /**
     * The row id joins owner, date, time and type, and a null time gives the text null, so two
     * rows with all four equal would clash; the note is always empty.
     */
    void transaction(String owner, String account, String type, String amount, String currency, String category, String date, String time) {
        jdbc.update("INSERT INTO finance_transaction(id, owner_id, account_id, transaction_type, amount, currency, category, note, transaction_date, transaction_time) VALUES (?, ?, ?, ?, ?, ?, ?, '', ?, ?)",
                owner + date + time + type, owner, account, type, amount, currency, category, date, time);
    }

    void todo(String owner, String id, String title, String date, String recurrence, Integer weekday, Integer monthDay) {
        jdbc.update("INSERT INTO daily_event(id, owner_id, kind, event_date, title, recurrence, recurrence_weekday, recurrence_month_day) VALUES (?, ?, 'todo', ?, ?, ?, ?, ?)",
                id, owner, date, title, recurrence, weekday, monthDay);
    }

    TaskSpec spec(String kind) {
        return new TaskSpec("报告", kind, "", "Asia/Shanghai", true, true, true, MailTemplate.defaults());
    }

    @Test
    void dailyReportSumsTheDaysRowsAndRendersTheMail() {
        String owner = "daily";
        account(owner, "acct-cmb", "招商银行", "CNY", "2030-01-01T00:00:00Z");
        transaction(owner, "acct-cmb", "income", "5000.00", "CNY", "工资", "2030-03-01", "09:00");
        transaction(owner, "acct-cmb", "expense", "80", "CNY", "餐饮", "2030-03-11", "12:00");
        transaction(owner, "acct-cmb", "expense", "120.50", "CNY", "餐饮", "2030-03-12", "12:30");
        transaction(owner, "acct-cmb", "yield", "1.25", "CNY", "理财", "2030-03-12", null);
        jdbc.update("INSERT INTO daily_event(id, owner_id, kind, event_date, title, event_time, category, note, amount, currency) VALUES ('taxi', ?, 'expense', '2030-03-12', '', '18:00', '交通', '打车', '30', 'CNY')", owner);
        todo(owner, "words", "背单词", "2030-03-01", "daily", null, null);
        todo(owner, "rent", "交房租", "2030-03-12", null, null, null);
        jdbc.update("INSERT INTO daily_todo_completion(event_id, occurrence_date, completed_at) VALUES ('words', '2030-03-12', '2030-03-12T01:00:00Z')");
        jdbc.update("INSERT INTO study_session(id, owner_id, category, location, content, started_at, ended_at) VALUES ('s1', ?, '英语', '图书馆', '阅读', '2030-03-12T02:00:00Z', '2030-03-12T03:30:00Z')", owner);

        TaskSpec spec = spec("DAILY_REPORT");
        // 12:00 UTC is 20:00 on 2030-03-12 in Shanghai, so the report covers that day and compares
        // it with 2030-03-11.
        TaskReportBuilder.Report report = reports.build(owner, spec, Instant.parse("2030-03-12T12:00:00Z"), Instant.parse("2030-03-12T14:00:00Z"));

        assertThat(report.partial()).isFalse();
        assertThat(report.text()).startsWith("日报 · 2030-03-12\n对比上期：2030-03-11")
                .contains("CNY：本期 150.50 · 上期 80.00 · +70.50（+88.1%）")
                .contains("CNY：本期 1.25 · 上期 0.00 · +1.25（上期为 0）")
                .contains("• 招商银行：余额 4800.75 CNY；收入 1.25 CNY；支出 120.50 CNY")
                .contains("旧日历支出（未关联资产账户）：\n• 18:00 · 支出 30.00 CNY · 交通 · 打车")
                .contains("应办（项）：本期 2 · 上期 1").contains("完成率：本期 50% · 上期 0% · +50 个百分点")
                .contains("学习时长（分钟）：本期 90 · 上期 0");
        // Times are in Shanghai time: the completion at 01:00 UTC shows as 09:00 and the study
        // start at 02:00 UTC as 10:00, while the yield, which has no time, comes last with an
        // empty time.
        assertThat(report.timeline()).extracting(TaskReportBuilder.TimelineItem::time).containsExactly("09:00", "10:00", "12:30", "18:00", "");
        // The account's income is the yield, and its expense leaves out the calendar expense,
        // which is tied to no account.
        assertThat(report.accounts()).singleElement().isEqualTo(new TaskReportBuilder.AccountSummary("招商银行", "CNY", "4800.75", "1.25", "120.50"));

        String html = TaskMailTemplateRenderer.render(spec, report);
        assertThat(html).startsWith("<!doctype html>").contains("A day, recorded.", "招商银行", "4800.75", "背单词", "交房租", "打车");
        // A task with no section selected gets its header alone.
        assertThat(reports.build(owner, new TaskSpec("报告", "DAILY_REPORT", "", "Asia/Shanghai", false, false, false, MailTemplate.defaults()),
                Instant.parse("2030-03-12T12:00:00Z"), Instant.parse("2030-03-12T14:00:00Z")).text()).startsWith("日报 · 2030-03-12\n");
    }

    @Test
    void monthlyAssetsShowAccountsCreatedInThePeriodAsNew() {
        String owner = "monthly";
        account(owner, "acct-cny", "现金", "CNY", "2030-01-01T00:00:00Z");
        account(owner, "acct-usd", "美元", "USD", "2030-03-05T02:00:00Z");
        transaction(owner, "acct-cny", "income", "1000", "CNY", "工资", "2030-02-10", null);
        transaction(owner, "acct-cny", "transfer_out", "300", "CNY", "", "2030-03-05", null);
        transaction(owner, "acct-usd", "transfer_in", "40", "USD", "", "2030-03-05", null);
        transaction(owner, "acct-cny", "expense", "310", "CNY", "房租", "2030-03-20", null);

        // At 09:00 on 2030-04-01 in Shanghai, the monthly report covers March and compares it with
        // February.
        TaskReportBuilder.Report report = reports.build(owner, spec("MONTHLY_REPORT"), Instant.parse("2030-04-01T01:00:00Z"), Instant.parse("2030-04-01T01:00:00Z"));

        // CNY assets fall from 1000 to 1000 − 300 − 310 = 390. The USD account was created in
        // March, so it has no earlier value. The daily average is the 310 rent over March's 31
        // days, 10.00, so the 300 transfer out is not counted as spending.
        assertThat(report.text()).startsWith("月报 · 2030-03-01 — 2030-03-31")
                .contains("资产合计 · CNY：本期 390.00 · 上期 1000.00 · -610.00")
                .contains("美元 · USD · acct-usd：本期 40.00 · 上期 未出现 · 新增账户（不等于收入）")
                .contains("CNY · 日均：本期 10.00 · 上期 0.00");
        // A reminder is no report: its content comes back as it is, and the mail carries its title.
        TaskSpec reminder = new TaskSpec("喝水", "REMINDER", "起来喝杯水", "Asia/Shanghai", false, false, false, null);
        // The current time is passed for both instants, since the reminder text does not depend on
        // them.
        TaskReportBuilder.Report text = reports.build(owner, reminder, Instant.now(), Instant.now());
        assertThat(TaskMailTemplateRenderer.render(reminder, text)).contains("喝水", "起来喝杯水", "TASK REMINDER");
        // An unknown template name is refused with IllegalArgumentException.
        assertThatThrownBy(() -> TaskMailTemplateRenderer.render(new TaskSpec("x", "DAILY_REPORT", "", "UTC", true, false, false, new MailTemplate("fancy")), text))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void readServicesKeepTheirRules() {
        String owner = "rules";
        // Weekday 3 is Wednesday here: 2030-01-07 is a Monday, and 2030-01-09 is the first
        // Wednesday after it.
        todo(owner, "gym", "健身", "2030-01-07", "WEEKLY", 3, null);
        todo(owner, "bill", "还信用卡", "2030-01-31", "monthly", null, null);
        jdbc.update("INSERT INTO daily_todo_completion(event_id, occurrence_date, completed_at) VALUES ('gym', '2030-01-09', '2030-01-09T10:00:00Z')");
        // The Wednesday with a completion row comes back completed, the next Wednesday does not,
        // and the Thursday between has no occurrence; the recurrence comes back as stored, WEEKLY.
        assertThat(daily.getTodoOccurrences(owner, LocalDate.parse("2030-01-09"))).containsExactly(new TodoOccurrence("gym", LocalDate.parse("2030-01-09"), "健身", "WEEKLY", true));
        assertThat(daily.getTodoOccurrences(owner, LocalDate.parse("2030-01-16"))).extracting(TodoOccurrence::completed).containsExactly(false);
        assertThat(daily.getTodoOccurrences(owner, LocalDate.parse("2030-01-10"))).isEmpty();
        assertThat(daily.getTodoOccurrences(owner, LocalDate.parse("2030-02-28"))).extracting(TodoOccurrence::id).containsExactly("bill");

        // A session over midnight counts on each day only with that day's part; a running one up to now.
        jdbc.update("INSERT INTO study_session(id, owner_id, content, started_at, ended_at) VALUES ('late', ?, '夜读', '2030-01-09T15:00:00Z', '2030-01-09T17:00:00Z')", owner);
        Instant now = Instant.now();
        jdbc.update("INSERT INTO study_session(id, owner_id, content, started_at) VALUES ('open', ?, '刷题', ?)", owner, now.minusSeconds(600).toString());
        // The session runs from 23:00 to 01:00 in Shanghai, so 2030-01-10 gets only 16:00–17:00
        // UTC, 3600 seconds.
        assertThat(study.getStatistics(owner, LocalDate.parse("2030-01-10"), LocalDate.parse("2030-01-10"), ZONE).totalDurationSeconds()).isEqualTo(3600);
        LocalDate today = LocalDate.now(ZONE);
        // The open session started 600 seconds before now; the upper bound leaves a minute for the
        // time that passes before the query reads the clock.
        assertThat(study.getStatistics(owner, today, today, ZONE).totalDurationSeconds()).isBetween(600L, 660L);

        // Nine entries dated 2030-01-01 to 2030-01-09, each 10 characters long except r9, which
        // has 601.
        for (int i = 1; i <= 9; i++) {
            jdbc.update("INSERT INTO record_entry(id, owner_id, record_date, content_text, updated_at) VALUES (?, ?, ?, ?, '2030-01-20T00:00:00Z')",
                    "r" + i, owner, "2030-01-0" + i, "记".repeat(i == 9 ? 601 : 10));
        }
        var fragments = records.journalFragments(owner, LocalDate.parse("2030-01-01"), LocalDate.parse("2030-01-31"));
        // Only eight fragments come back. r9, dated last, comes first, with its text cut to 600
        // characters and marked truncated.
        assertThat(fragments).hasSize(8).first().satisfies(first -> {
            assertThat(first.id()).isEqualTo("r9");
            assertThat(first.text()).hasSize(600);
            assertThat(first.truncated()).isTrue();
        });
        // The full reference keeps all 601 characters, and another owner cannot read it.
        assertThat(records.getReference(owner, "r9").contentText()).hasSize(601);
        assertThatThrownBy(() -> records.getReference("someone-else", "r9")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void dailyContextReadsTheWeatherHost() {
        // Sets what the weather host reports for 杭州, the configured location.
        weather.observe("杭州", "小雨", 6, 5);
        // With the second argument true the summary carries the weather; with it false, below, the
        // weather is null.
        var summary = context.getSummary(LocalDate.now(), true, false);
        assertThat(summary.weather().condition()).isEqualTo("小雨");
        assertThat(summary.weather().feelsLike()).isLessThan(6);
        assertThat(context.getSummary(LocalDate.now(), false, false).weather()).isNull();
    }
}
