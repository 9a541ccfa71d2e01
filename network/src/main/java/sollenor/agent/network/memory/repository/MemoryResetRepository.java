/*
 * Runs a memory-space reset through database rows. prepare records the reset, revokes the space's
 * grant, turns saving and recall off, and assigns every unverified deletion target to the reset.
 * pending hands those targets out in batches for remote deletion, targetState records each
 * target's outcome, and status records the reset's overall result. finish then wipes the space's
 * local working tables and restores default policy and authorization, while statusForOwner reports
 * the result to the owner.
 */
package sollenor.agent.network.memory.repository;

import sollenor.agent.network.memory.client.MemoryRemoteGateway;
import sollenor.agent.network.memory.model.MemoryModels;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class MemoryResetRepository {
    private final JdbcTemplate jdbc;
    private final MemoryRepository memory;

    /**
     * Idempotent per reset ID: a repeated call returns the space without revoking or changing
     * settings again.
     */
    public String prepare(String owner, String environment, String resetId, boolean configured) {
        // The space is resolved first because the reset row and every later query are keyed by
        // space ID, not by owner.
        String space = memory.space(owner, environment);
        // When the insert is skipped as a conflict, update returns 0 and the remote_status set by
        // the earlier run is left as it was.
        if (jdbc.update("INSERT INTO memory_reset VALUES(?,?,'PENDING') ON CONFLICT DO NOTHING", space, resetId) == 0)
            return space;
        // 撤销授权并关闭自动保存与自动召回。
        memory.revoke(space, memory.grant(space).revision());
        // The settings are read here only to pass their current version to the update that turns
        // both flags off.
        MemoryModels.Settings settings = memory.settings(space);
        memory.settings(space, settings.version(), false, false);
        // Claims every unverified target for this reset, including targets claimed by an earlier
        // reset.
        jdbc.update("""
                UPDATE memory_deletion SET reset_id=?,state='PENDING'
                WHERE space_id=? AND state<>'VERIFIED'
                """, resetId, space);
        // The count covers all rows now tagged with this reset. For example, with no rows it is 0,
        // which gives NOT_REQUIRED or NOT_INTEGRATED. Three targets re-claimed from an earlier
        // reset give 3, which gives PENDING.
        Integer pending = jdbc.queryForObject("SELECT COUNT(*) FROM memory_deletion WHERE space_id=? AND reset_id=?",
                Integer.class, space, resetId);
        // With no targets: NOT_REQUIRED when configured, otherwise NOT_INTEGRATED. With targets:
        // PENDING.
        status(space, resetId, pending == 0 ? configured ? "NOT_REQUIRED" : "NOT_INTEGRATED" : "PENDING");
        return space;
    }

    /**
     * At most 100 unverified targets, in document order, per call.
     */
    public List<MemoryRemoteGateway.Target> pending(String space, String resetId) {
        // Rows leave this result only once targetState sets them to VERIFIED. Until then, repeated
        // calls return the same first 100 rows by document_id.
        return jdbc.query("""
                SELECT * FROM memory_deletion WHERE space_id=? AND reset_id=? AND state<>'VERIFIED'
                ORDER BY document_id LIMIT 100
                """, (rs, n) -> new MemoryRemoteGateway.Target(space, rs.getString("document_id"),
                rs.getString("recipient_fingerprint"), rs.getString("operation_id")), space, resetId);
    }

    public void targetState(MemoryRemoteGateway.Target target, String state) {
        // The row is matched by space and document only, so it is updated whichever reset
        // currently claims it.
        jdbc.update("UPDATE memory_deletion SET state=? WHERE space_id=? AND document_id=?",
                state, target.spaceId(), target.documentId());
    }

    public void status(String space, String resetId, String status) {
        // If no matching reset row exists, this updates nothing and reports no error.
        jdbc.update("UPDATE memory_reset SET remote_status=? WHERE space_id=? AND reset_id=?", status, space, resetId);
    }

    /**
     * An unknown reset ID reports NOT_INTEGRATED.
     */
    public String statusForOwner(String owner, String environment, String resetId) {
        // The join to memory_space limits the lookup to the caller's own spaces, so another
        // owner's reset ID finds no row and falls back to the default.
        return jdbc.query("""
                SELECT r.remote_status FROM memory_reset r JOIN memory_space s ON s.id=r.space_id
                WHERE s.owner_id=? AND s.environment=? AND r.reset_id=?
                """, (rs, n) -> rs.getString(1), owner, environment, resetId).stream().findFirst()
                .orElse("NOT_INTEGRATED");
    }

    /**
     * Clears the space's working data and restores default policy and authorization values.
     * memory_deletion and memory_reset rows stay.
     */
    public void finish(String space, String resetId) {
        // Child rows are deleted before their parent tables. The subqueries here select IDs from
        // memory_remote_operation and memory_source_document, so those parent rows must still
        // exist.
        jdbc.update("DELETE FROM memory_remote_child WHERE operation_id IN (SELECT operation_id FROM memory_remote_operation WHERE space_id=?)", space);
        jdbc.update("DELETE FROM memory_correction WHERE source_id IN (SELECT id FROM memory_source_document WHERE space_id=?)", space);
        jdbc.update("DELETE FROM memory_sync_operation WHERE source_id IN (SELECT id FROM memory_source_document WHERE space_id=?)", space);
        jdbc.update("DELETE FROM memory_management_operation WHERE space_id=?", space);
        jdbc.update("DELETE FROM memory_remote_operation WHERE space_id=?", space);
        jdbc.update("DELETE FROM memory_source_document WHERE space_id=?", space);
        jdbc.update("DELETE FROM memory_sync_cursor WHERE space_id=?", space);
        jdbc.update("DELETE FROM memory_command WHERE space_id=?", space);
        jdbc.update("DELETE FROM memory_source_skip WHERE space_id=?", space);
        // The version is bumped so clients holding the old version get 409.
        jdbc.update("""
                UPDATE memory_runtime_policy SET version=version+1,batch_size=5,daily_write_limit=500,
                daily_status_limit=2000,daily_recall_limit=200 WHERE space_id=?
                """, space);
        jdbc.update("""
                UPDATE memory_authorization SET recipient_fingerprint='',allow_save=0,allow_recall=0,channels='',
                effective_at=NULL,retention_days=0,daily_write_limit=0,daily_query_limit=0,
                policy_version=1,recall_mode='RECENT_DAYS' WHERE space_id=?
                """, space);
        // queryForObject throws when no row matches, so finish needs an earlier prepare for the
        // same space and reset ID.
        String status = jdbc.queryForObject(
                "SELECT remote_status FROM memory_reset WHERE space_id=? AND reset_id=?", String.class, space, resetId);
        // Only a reset that had remote work is marked COMPLETE.
        if (!List.of("NOT_REQUIRED", "NOT_INTEGRATED").contains(status)) status(space, resetId, "COMPLETE");
    }
}
