package sollenor.agent.network.automation.service;

import sollenor.agent.network.automation.dto.AutomationDtos;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * An owner's automation tasks and runs (table automation_run); the task stream locks on this bean.
 */
@Service
@RequiredArgsConstructor
public class AutomationService {
    private final JdbcTemplate jdbc;

    /** The owner's runs, newest first. */
    public AutomationDtos.Snapshot snapshot(String owner) {
        return new AutomationDtos.Snapshot(jdbc.query("SELECT id, email_status, email_queued_at, error FROM automation_run WHERE owner_id = ? ORDER BY rowid DESC",
                (rs, i) -> new AutomationDtos.Run(rs.getString("id"), rs.getString("email_status"),
                        rs.getObject("email_queued_at") == null ? null : Instant.ofEpochMilli(rs.getLong("email_queued_at")), rs.getString("error")), owner), false);
    }
}
