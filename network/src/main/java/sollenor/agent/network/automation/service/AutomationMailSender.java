/*
 * Sends the report mails of queued automation runs and records each outcome. Each pass reads up to
 * 20 PENDING runs, oldest queued first, and sends each one's stored subject and HTML to the
 * configured recipient. It then writes SENT or FAILED with a TasksChanged event in one transaction
 * per run, and pushes a notice to the owner's phone after that commit. A run in any other status
 * is never read here, so FAILED and WAITING runs are left alone.
 */
package sollenor.agent.network.automation.service;

import sollenor.agent.network.automation.event.TasksChanged;
import sollenor.agent.network.push.IosPushModels;
import sollenor.agent.network.push.IosPushService;

import jakarta.mail.MessagingException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Sends each PENDING run's report mail over SMTP ({@code spring.mail.*}) to the one recipient
 * {@code sollenor.automation.mail-to}, marks the run SENT or FAILED and tells the owner's phone.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AutomationMailSender {
    /**
     * An ObjectProvider lets this bean exist without a configured JavaMailSender; getIfAvailable
     * then returns null and the pass is skipped.
     */
    private final ObjectProvider<JavaMailSender> mail;
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transactions;
    private final ApplicationEventPublisher events;
    private final IosPushService push;
    @Value("${sollenor.automation.mail-to:}")
    private String to;
    /**
     * When mail-from is unset the sender address falls back to mail-to, and to an empty string
     * when both are unset.
     */
    @Value("${sollenor.automation.mail-from:${sollenor.automation.mail-to:}}")
    private String from;

    /** Runs stay PENDING while no SMTP server or recipient is set. A SENT run keeps its note in error. */
    public void sendPending() {
        var sender = mail.getIfAvailable();
        if (sender == null || to.isBlank()) {
            return;
        }
        // LIMIT 20 bounds one pass; any further PENDING runs wait for later passes, oldest
        // email_queued_at first.
        for (var run : jdbc.queryForList("SELECT id, owner_id, title, email_html, error FROM automation_run WHERE email_status = 'PENDING' ORDER BY email_queued_at LIMIT 20")) {
            String failure = null;
            try {
                var message = sender.createMimeMessage();
                var helper = new MimeMessageHelper(message, "UTF-8");
                helper.setFrom(from);
                helper.setTo(to);
                helper.setSubject((String) run.get("title"));
                // The second argument marks the body as HTML.
                helper.setText((String) run.get("email_html"), true);
                sender.send(message);
            } catch (MessagingException | MailException exception) {
                // Only the exception's class name is logged; its message goes into the run's error
                // column instead.
                log.warn("报告邮件发送失败：run={} type={}", run.get("id"), exception.getClass().getSimpleName());
                failure = "邮件发送失败：" + exception.getMessage();
            }
            var owner = (String) run.get("owner_id");
            var state = failure == null ? "SENT" : "FAILED";
            // On success the run's existing error note is kept; on failure it is replaced by the
            // send failure text.
            var error = failure == null ? (String) run.get("error") : failure;
            // The status update and the TasksChanged event share one transaction, as the event's
            // contract requires.
            transactions.executeWithoutResult(status -> {
                jdbc.update("UPDATE automation_run SET email_status = ?, error = ? WHERE id = ?", state, error, run.get("id"));
                events.publishEvent(new TasksChanged(owner));
            });
            // The push goes out after the transaction commits, so a push failure cannot roll back
            // the recorded status.
            push.publishNotice(owner, IosPushModels.PushCategory.AUTOMATION, "AUTOMATION_RUN", (String) run.get("title"),
                    failure == null ? "邮件已发送" : failure, "", "tasks");
        }
    }
}
