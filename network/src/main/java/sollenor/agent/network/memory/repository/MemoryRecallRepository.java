/*
 * Backs memory recall: finds a verified source for a document and recipient, reads its correction,
 * reports whether any deletion in a space is unfinished, and enforces daily per-space usage
 * quotas.
 */
package sollenor.agent.network.memory.repository;

import sollenor.agent.network.memory.model.MemoryModels;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository @RequiredArgsConstructor
public class MemoryRecallRepository {
    private final JdbcTemplate jdbc;

    /**
     * A source qualifies only when its sync operation succeeded and it is either still CAPTURED or
     * has a correction, which covers a corrected source marked REVOKED. The first match is
     * returned.
     */
    public Optional<String> verifiedSource(String space,String document,String recipient) {
        return jdbc.query("""
                SELECT d.id FROM memory_source_document d JOIN memory_sync_operation o ON o.source_id=d.id
                WHERE d.space_id=? AND d.document_id=? AND d.recipient_fingerprint=?
                AND (d.state='CAPTURED' OR EXISTS(SELECT 1 FROM memory_correction c WHERE c.source_id=d.id))
                AND o.state='SUCCEEDED'
                """,(rs,row)->rs.getString(1),space,document,recipient).stream().findFirst();
    }

    public Optional<String> correction(String sourceId) {
        return jdbc.query(
                "SELECT corrected_text FROM memory_correction WHERE source_id=?",
                (rs,row)->rs.getString(1),sourceId).stream().findFirst();
    }

    /**
     * True when any deletion in the space is PENDING, FAILED or UNKNOWN. A null result counts as
     * false.
     */
    public boolean deletionPending(String space) {
        return Boolean.TRUE.equals(jdbc.queryForObject(
                "SELECT EXISTS(SELECT 1 FROM memory_deletion WHERE space_id=? AND state IN ('PENDING','FAILED','UNKNOWN'))",
                Boolean.class,space));
    }

    /**
     * Creates the usage row for the space and day if needed, then raises the chosen counter only
     * while it is below limit. With limit 3, a count of 2 rises to 3 and returns true, and the
     * next call updates no row and returns false. The check and the increment are one statement.
     */
    public boolean reserve(String space,String day,int limit,MemoryModels.Meter meter) {
        String column=column(meter); jdbc.update("INSERT INTO memory_sync_usage(space_id,day) VALUES(?,?) ON CONFLICT DO NOTHING",space,day);
        return jdbc.update("UPDATE memory_sync_usage SET "+column+"="+column+"+1 WHERE space_id=? AND day=? AND "+column+"<?",space,day,limit)==1;
    }

    /**
     * Maps each meter to a fixed column name, which is the only text joined into the update
     * statement.
     */
    private static String column(MemoryModels.Meter meter) {
        return switch(meter){
            case WRITE -> "write_calls";
            case STATUS -> "status_calls";
            case RECALL -> "recall_calls";
            case LEGACY_QUERY -> "query_calls";
        };
    }
}
