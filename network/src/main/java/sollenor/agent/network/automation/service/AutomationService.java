/*
 * Keeps the automation tasks and their runs, and turns due tasks into runs. runDue takes every
 * task whose next_run_at has passed. For each one it builds the report with TaskReportBuilder,
 * renders the mail HTML, and may ask the review coach for a long-term review. Then one transaction
 * inserts the run, registers the review delivery, advances next_run_at and publishes TasksChanged.
 * A PENDING run is later picked up by AutomationMailSender; a WAITING run is left to
 * ReviewDeliveryService. create and delete keep a task row and its review_task_preference row
 * together.
 */
package sollenor.agent.network.automation.service;

import sollenor.agent.network.automation.dto.AutomationDtos;
import sollenor.agent.network.automation.event.TasksChanged;
import sollenor.agent.network.automation.model.MailTemplate;
import sollenor.agent.network.automation.model.TaskSpec;
import sollenor.agent.network.review.service.ReviewCoachService;
import sollenor.agent.network.review.service.ReviewDeliveryService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * An owner's automation tasks (table automation_task) and runs (table automation_run); the task
 * stream locks on this bean.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AutomationService {
    /**
     * The kinds create accepts; REMINDER is the only one that is not a report.
     */
    private static final Set<String> KINDS = Set.of("DAILY_REPORT", "WEEKLY_REPORT", "MONTHLY_REPORT", "REMINDER");
    /** How long a report mail waits for its long-term review before the base report is sent. */
    private static final int REVIEW_WAIT_SECONDS = 180;
    /**
     * The left join makes a task without a preference row read ai_review as 0, that is false.
     * Callers append their own WHERE clause.
     */
    private static final String TASKS = "SELECT t.*, COALESCE(p.enabled, 0) AS ai_review FROM automation_task t LEFT JOIN review_task_preference p ON p.task_id = t.id ";
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transactions;
    private final ApplicationEventPublisher events;
    private final Clock automationClock;
    private final TaskReportBuilder reports;
    private final ReviewCoachService coach;
    private final ReviewDeliveryService deliveries;

    /** The owner's tasks in creation order and runs, newest first. */
    public AutomationDtos.Snapshot snapshot(String owner) {
        // A WAITING run has a null email_queued_at, which maps to a null Instant rather than the
        // epoch.
        return new AutomationDtos.Snapshot(jdbc.query(TASKS + "WHERE t.owner_id = ? ORDER BY t.rowid", AutomationService::task, owner),
                jdbc.query("SELECT id, task_id, title, email_status, email_queued_at, error FROM automation_run WHERE owner_id = ? ORDER BY rowid DESC",
                (rs, i) -> new AutomationDtos.Run(rs.getString("id"), rs.getString("task_id"), rs.getString("title"), rs.getString("email_status"),
                        rs.getObject("email_queued_at") == null ? null : Instant.ofEpochMilli(rs.getLong("email_queued_at")), rs.getString("error")), owner), false);
    }

    /** The task's AI review switch is its review_task_preference row. */
    @Transactional
    public AutomationDtos.Task create(String owner, AutomationDtos.CreateTaskRequest request) {
        if (request.title() == null || request.title().isBlank() || request.kind() == null || !KINDS.contains(request.kind())) {
            throw new IllegalArgumentException("任务标题或类型无效");
        }
        ZoneId zone;
        LocalTime time;
        // Any parse failure, including a null zone or time, becomes IllegalArgumentException,
        // which GlobalExceptionHandler answers with 400. The time must be ISO, for example
        // "08:30".
        try {
            zone = ZoneId.of(request.timezone());
            time = LocalTime.parse(request.time());
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("时区或时间无效");
        }
        // A missing template means "paper"; any other layout is rejected by validate.
        var template = request.mailTemplate() == null ? MailTemplate.defaults() : new MailTemplate(request.mailTemplate());
        template.validate();
        var id = UUID.randomUUID().toString();
        // The zone is stored as its normalized id and the time in ISO form. The first next_run_at
        // is the first matching instant strictly after creation.
        jdbc.update("INSERT INTO automation_task(id, owner_id, title, kind, content, timezone, local_time, expense, todo, study, mail_template, next_run_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, owner, request.title().strip(), request.kind(), request.content() == null ? "" : request.content(), zone.getId(), time.toString(),
                request.expense(), request.todo(), request.study(), template.layout(), next(request.kind(), zone, time, automationClock.instant()).toEpochMilli());
        // The preference row starts at revision 1 and carries the request's AI review switch.
        jdbc.update("INSERT INTO review_task_preference(task_id, owner_id, enabled, revision) VALUES (?, ?, ?, 1)", id, owner, request.aiReview());
        events.publishEvent(new TasksChanged(owner));
        // The task is read back through TASKS so the returned row includes ai_review from the
        // join.
        return jdbc.queryForObject(TASKS + "WHERE t.id = ?", AutomationService::task, id);
    }

    @Transactional
    public void delete(String owner, String id) {
        // owner_id is part of the match, so another owner's task id counts as missing and gives
        // 400. The task's runs are not deleted.
        if (jdbc.update("DELETE FROM automation_task WHERE owner_id = ? AND id = ?", owner, id) == 0) {
            throw new IllegalArgumentException("任务不存在");
        }
        jdbc.update("DELETE FROM review_task_preference WHERE task_id = ?", id);
        events.publishEvent(new TasksChanged(owner));
    }

    /** Runs each due task once for its planned instant; a task that fails stays due for the next pass. */
    public void runDue() {
        // One "now" serves the whole pass, both for choosing due tasks and for each run.
        var now = automationClock.instant();
        for (var due : jdbc.query(TASKS + "WHERE t.next_run_at <= ?", (rs, i) -> Map.entry(rs.getString("owner_id"), task(rs, i)), now.toEpochMilli())) {
            try {
                // Each task runs on its own. If it throws before its transaction commits,
                // next_run_at stays unchanged and the task is due again on the next pass.
                run(due.getKey(), due.getValue(), now);
            } catch (RuntimeException exception) {
                log.warn("自动化任务执行失败：task={} type={}", due.getValue().id(), exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * The run waits (WAITING) for the long-term review when the task asks for it and the review
     * side schedules a job for the report's period; otherwise its mail is PENDING at once. The
     * next planned instant comes after now, so missed instants are not made up.
     */
    private void run(String owner, AutomationDtos.Task task, Instant now) {
        var spec = new TaskSpec(task.title(), task.kind(), task.content(), task.timezone(), task.expense(), task.todo(), task.study(), new MailTemplate(task.mailTemplate()));
        // The builder receives both the planned instant and the actual time of the run.
        var report = reports.build(owner, spec, task.nextRunAt(), now);
        var html = TaskMailTemplateRenderer.render(spec, report);
        var zone = ZoneId.of(task.timezone());
        String review = null;
        if (spec.isReport() && task.aiReview()) {
            // The review period comes from the planned instant, not from now, so a late run still
            // covers its planned period.
            var period = ReportPeriod.completed(task.kind(), task.nextRunAt(), zone);
            try {
                // An empty Optional or an exception leaves review null, and the run then goes out
                // as a plain PENDING report.
                review = coach.schedule(owner, task.kind(), period.from(), period.to(), task.timezone()).orElse(null);
            } catch (RuntimeException exception) {
                log.info("长期复盘未安排，将发送基础报告：{}", exception.getMessage());
            }
        }
        var runId = UUID.randomUUID().toString();
        var reviewId = review;
        transactions.executeWithoutResult(status -> {
            // A WAITING run gets no email_queued_at, and AutomationMailSender only reads PENDING
            // runs, so its mail waits for the delivery service.
            jdbc.update("INSERT INTO automation_run(id, owner_id, task_id, title, content, email_html, email_status, email_queued_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    runId, owner, task.id(), task.title(), report.text(), html, reviewId == null ? "PENDING" : "WAITING", reviewId == null ? now.toEpochMilli() : null);
            if (reviewId != null) {
                // Registration shares the run's transaction, so a run is never WAITING without its
                // delivery, which waits up to REVIEW_WAIT_SECONDS.
                deliveries.register(owner, runId, reviewId, report.text(), html, REVIEW_WAIT_SECONDS);
            }
            // The next instant counts from now. Example: a daily 08:00 task due three days ago and
            // run at 10:00 gets tomorrow's 08:00, and only one run is made.
            jdbc.update("UPDATE automation_task SET next_run_at = ? WHERE id = ?", next(task.kind(), zone, LocalTime.parse(task.time()), now).toEpochMilli(), task.id());
            events.publishEvent(new TasksChanged(owner));
        });
    }

    /** The first instant after the given one at the time of day, in zone, on a day the kind runs: Mondays, the 1st, or every day. */
    private static Instant next(String kind, ZoneId zone, LocalTime time, Instant after) {
        // The scan starts on after's local date in zone. Any kind finds a match within about a
        // month, since a 1st or a Monday always comes round, so the loop ends. Example: weekly at
        // 09:00 with after on Monday 10:00 skips that Monday and returns the next Monday 09:00.
        for (var day = after.atZone(zone).toLocalDate(); ; day = day.plusDays(1)) {
            var at = day.atTime(time).atZone(zone).toInstant();
            boolean runs = switch (kind) {
                case "WEEKLY_REPORT" -> day.getDayOfWeek() == DayOfWeek.MONDAY;
                case "MONTHLY_REPORT" -> day.getDayOfMonth() == 1;
                default -> true;
            };
            // The test is strictly after, so a run made exactly at its instant moves to the
            // following matching day.
            if (runs && at.isAfter(after)) {
                return at;
            }
        }
    }

    /**
     * Maps one TASKS row; next_run_at is stored as epoch milliseconds.
     */
    private static AutomationDtos.Task task(ResultSet rs, int row) throws SQLException {
        return new AutomationDtos.Task(rs.getString("id"), rs.getString("title"), rs.getString("kind"), rs.getString("content"), rs.getString("timezone"),
                rs.getString("local_time"), rs.getBoolean("expense"), rs.getBoolean("todo"), rs.getBoolean("study"), rs.getString("mail_template"),
                rs.getBoolean("ai_review"), Instant.ofEpochMilli(rs.getLong("next_run_at")));
    }
}
