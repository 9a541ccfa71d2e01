/*
 * Holds a finished automation report in a WAITING delivery row until its linked long-term review
 * job settles or a deadline passes, and then freezes the final email body. register stores the
 * base text and HTML together with a deadline. freezeReady is the scan that calls freeze for each
 * waiting row. freeze reads the job and chooses between the base report alone and the base report
 * plus an AI section built by aiSection and escaped by escape. In one transaction it then marks
 * the delivery frozen, moves the matching automation_run row from WAITING to PENDING, and
 * publishes TasksChanged when a row changed.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.agents.review.ReviewDraft;
import sollenor.agent.network.automation.event.TasksChanged;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.repository.ReviewCoachRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.Instant;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 把长期复盘结果并入等待中的自动化邮件任务。
 *
 * <p>本服务只负责「等待 / 冻结 / 未就绪时降级」，不负责实际发件。冻结为单事务：
 * {@link ReviewCoachRepository#freeze} 与 {@code automation_run} 更新要么同时提交，要么都回滚。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReviewDeliveryService {

    /**
     * AI 复盘结束（成功 / 降级 / 跳过 / 未知）的状态集合；
     * 命中表示 AI 侧已不会再更新。
     */
    private static final Set<String> TERMINAL = Set.of("SUCCEEDED", "DEGRADED", "SKIPPED", "UNKNOWN");

    private final ReviewCoachRepository repository;
    private final PlatformTransactionManager transactions;
    private final JdbcTemplate jdbc;
    private final Clock automationClock;
    private final ObjectMapper mapper;
    private final ApplicationEventPublisher events;

    /**
     * 把基础报告登记为 WAITING 投递，等待后续冻结。
     *
     * @param owner     任务所属用户
     * @param runId     自动化 run ID
     * @param reviewId  长期复盘 job ID，可空
     * @param baseText  基础报告纯文本
     * @param baseHtml  基础报告 HTML
     * @param seconds   最长等待秒数；超过时直接以基础报告发送
     */
    public void register(String owner, String runId, String reviewId, String baseText, String baseHtml, int seconds) {
        // The deadline is the registration instant plus seconds; with seconds of zero or less the
        // row counts as expired at the first scan after registration, so the base report is frozen
        // without waiting.
        repository.registerDelivery(new ReviewModels.Delivery(runId, owner, reviewId, "WAITING", baseText, baseHtml, null, null, automationClock.instant().plusSeconds(seconds), null));
    }

    /** 扫描所有 WAITING 投递，逐条尝试冻结；单条失败只记录日志。 */
    public void freezeReady() {
        for(ReviewModels.Delivery delivery : repository.waitingDeliveries()) {
            try {
                // A failure inside the transaction rolls it back, and catching per row keeps one
                // failing row from stopping the rows after it; only the exception class name is
                // logged.
                freeze(delivery);
            } catch(RuntimeException exception) {
                log.warn("复盘邮件冻结失败：run={} type={}", delivery.runId(), exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * 冻结单封邮件：若 AI 复盘仍在运行且未超时，跳过；否则拼接 AI section（仅 SUCCEEDED 且非空时）
     * 与基础正文，写回 {@code automation_run.content / email_html / email_status='PENDING'}，
     * 更新成功时发布 {@link TasksChanged}。
     */
    private void freeze(ReviewModels.Delivery delivery) {
        // A null reviewId and a job id that is no longer found both give a null job, which counts
        // as not pending, so the base report is frozen right away.
        ReviewModels.Job job = delivery.reviewId() == null ? null : repository.findById(delivery.reviewId()).orElse(null);
        boolean pending = job != null && !TERMINAL.contains(job.state());
        // isBefore is strict: a deadline exactly equal to now is not yet expired.
        boolean expired = delivery.deadline().isBefore(automationClock.instant());
        if(!pending || expired) {
            boolean succeeded = job != null && "SUCCEEDED".equals(job.state());
            // Only a SUCCEEDED job with a non-blank rendered section changes the body; for
            // DEGRADED, SKIPPED, UNKNOWN or a timed-out running job the section is empty and both
            // bodies stay the base ones. String.replace inserts the HTML section before each
            // closing body tag it finds, so base HTML without one keeps its body unchanged.
            String section = succeeded ? aiSection(job) : "", text = section.isBlank() ? delivery.baseText() : delivery.baseText() + "\n\nAI 长期复盘\n" + section, html = section.isBlank() ? delivery.baseHtml() : delivery.baseHtml().replace("</body>", "<hr><h2>AI 长期复盘</h2><pre style=\"white-space:pre-wrap;font-family:inherit\">" + escape(section) + "</pre></body>");
            // One instant is shared by the repository freeze and email_queued_at, so both record
            // the same moment.
            Instant now = automationClock.instant();
            new TransactionTemplate(transactions).executeWithoutResult(status -> {
                // The run row is only touched when repository.freeze reports success; an exception
                // inside the callback rolls back both writes together.
                if(repository.freeze(delivery.runId(), text, html, !section.isBlank(), now)) {
                    // The email_status='WAITING' guard leaves a run that has already moved past
                    // WAITING alone, and updated is then 0. error gets the fallback note when no
                    // AI section was added and an empty string otherwise.
                    int updated = jdbc.update("UPDATE automation_run SET content=?,email_html=?,email_status='PENDING',email_queued_at=?,error=? WHERE id=? AND email_status='WAITING'", text, html, now.toEpochMilli(), section.isBlank() ? "AI 复盘未就绪，已发送基础报告" : "", delivery.runId());
                    if(updated > 0) {
                        // The event fires inside the transaction callback, and only when a run row
                        // actually changed.
                        events.publishEvent(new TasksChanged(delivery.owner()));
                    }
                }
            });
        }
    }

    /**
     * 把分析 JSON 渲染为邮件内可读的简短 section；任何解析异常都返回空串，
     * 由调用侧走基础报告降级路径。
     */
    private String aiSection(ReviewModels.Job job) {
        if(job.resultJson() == null || job.resultJson().isBlank()) {
            return "";
        }
        try {
            ReviewDraft draft = mapper.readValue(job.resultJson(), ReviewDraft.class);
            // A null coverage note becomes empty text; the leading newline this leaves is removed
            // by strip below.
            StringBuilder text = new StringBuilder(draft.coverageNote() == null ? "" : draft.coverageNote()).append('\n');
            // A null observations, followUps or actions list throws here and is caught below, so
            // the whole section falls back to empty.
            for(ReviewDraft.Observation observation : draft.observations()) {
                text.append("\n观察：").append(observation.text()).append('\n');
            }
            for(ReviewDraft.FollowUp follow : draft.followUps()) {
                text.append("\n跟进：").append(follow.text()).append('\n');
            }
            for(ReviewDraft.Action action : draft.actions()) {
                text.append("\n建议：").append(action.text()).append("（检查：").append(action.successCriterion()).append("）\n");
            }
            String result = text.toString().strip();
            // Length is counted in UTF-16 chars: a 2500-char result keeps its first 2000.
            return result.length() > 2000 ? result.substring(0, 2000) : result;
        } catch(Exception exception) {
            log.warn("复盘结果渲染失败：job={}", job.id());
            return "";
        }
    }

    /** 邮件 HTML 转义：覆盖 {@code & < >}，用于把纯文本 AI section 安全嵌入 {@code <pre>}。 */
    private String escape(String value) {
        // & is replaced first so that the ampersands in the &lt; and &gt; entities added
        // afterwards are not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
