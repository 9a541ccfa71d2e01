/*
 * Reads and changes the management view of memory source documents. The DOCUMENTS query joins each
 * source with its sync operation, deletion record, remote cleanup progress, correction and latest
 * management operation, and documents pages through it by rowid. mutate withdraws a source under
 * an optimistic version check, cancels or requeues related work and records a management
 * operation. status later moves that operation to a final state and copies the outcome to the
 * unverified deletion. command finds an earlier operation by request id, so a repeated request can
 * be recognised.
 */
package sollenor.agent.network.memory.repository;

import sollenor.agent.network.memory.client.MemoryRemoteGateway;
import sollenor.agent.network.memory.service.MemoryRequestException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository @RequiredArgsConstructor
public class MemoryManagementRepository {
    private final JdbcTemplate jdbc;

    /**
     * cursor is the row's rowid and serves as the paging key. operationId holds the latest
     * management operation. cleanup is null when no remote operation matches the deletion.
     */
    public record Document(long cursor,String id,long version,Instant occurredAt,String channel,String state,
                           String syncState,String deletionState,String correction,String operationId,
                           CleanupSnapshot cleanup){}
    public record CleanupSnapshot(boolean documentDeleted,boolean factsChecked,int knownChildren,
                                  int deletedChildren,boolean parentDeleted){}
    public record Operation(String id,String sourceId,String kind,String hash,long version,String state,Instant updatedAt){}
    /**
     * COALESCE reports NOT_QUEUED for sources without a sync row and NOT_REQUIRED for sources
     * without a deletion row. The remote operation must match the deletion on space, document,
     * operation and recipient. management_id is the operation with the highest result_version.
     */
    private static final String DOCUMENTS="""
        SELECT d.rowid AS cursor,d.*,COALESCE(s.state,'NOT_QUEUED') AS sync_state,
        COALESCE(t.state,'NOT_REQUIRED') AS deletion_state,c.corrected_text,
        (SELECT o.id FROM memory_management_operation o WHERE o.source_id=d.id ORDER BY o.result_version DESC LIMIT 1) AS management_id,
        r.operation_id AS cleanup_id,r.document_deleted AS cleanup_document,r.facts_checked AS cleanup_facts,
        r.parent_deleted AS cleanup_parent,
        (SELECT COUNT(*) FROM memory_remote_child k WHERE k.operation_id=r.operation_id) AS cleanup_children,
        (SELECT COUNT(*) FROM memory_remote_child k WHERE k.operation_id=r.operation_id AND k.deleted=1) AS cleanup_deleted_children
        FROM memory_source_document d LEFT JOIN memory_sync_operation s ON s.source_id=d.id
        LEFT JOIN memory_deletion t ON t.space_id=d.space_id AND t.document_id=d.document_id
        LEFT JOIN memory_remote_operation r ON r.space_id=t.space_id AND r.document_id=t.document_id
            AND r.operation_id=t.operation_id AND r.recipient_fingerprint=t.recipient_fingerprint
        LEFT JOIN memory_correction c ON c.source_id=d.id
        """;

    /**
     * Keyset paging: pass the last cursor seen to get up to limit rows with a larger rowid, in
     * rowid order.
     */
    public List<Document> documents(String space,long cursor,int limit) {
        return jdbc.query(DOCUMENTS + " WHERE d.space_id=? AND d.rowid>? ORDER BY d.rowid LIMIT ?",
                this::document,space,cursor,limit);
    }

    /**
     * Returns the first match. A missing source in the space gives a 404 MemoryRequestException.
     */
    public Document document(String space,String id) {
        return jdbc.query(DOCUMENTS + " WHERE d.space_id=? AND d.id=?",this::document,space,id)
                .stream().findFirst().orElseThrow(()->new MemoryRequestException(404,"记忆来源不存在或已被重置"));
    }

    /**
     * occurred_at and the other timestamps must be text that Instant.parse accepts.
     * CleanupSnapshot is built only when cleanup_id is non-null.
     */
    private Document document(ResultSet rs,int row) throws SQLException {
        return new Document(rs.getLong("cursor"),rs.getString("id"),rs.getLong("version"),
                Instant.parse(rs.getString("occurred_at")),rs.getString("channel"),rs.getString("state"),
                rs.getString("sync_state"),rs.getString("deletion_state"),rs.getString("corrected_text"),
                rs.getString("management_id"),rs.getString("cleanup_id")==null?null:new CleanupSnapshot(
                        rs.getBoolean("cleanup_document"),rs.getBoolean("cleanup_facts"),
                        rs.getInt("cleanup_children"),rs.getInt("cleanup_deleted_children"),
                        rs.getBoolean("cleanup_parent")));
    }

    public Optional<Operation> command(String space,String request) {
        return jdbc.query("SELECT * FROM memory_management_operation WHERE space_id=? AND request_id=?",
                this::operation,space,request).stream().findFirst();
    }

    public Operation operation(String space,String id) {
        return jdbc.query("SELECT * FROM memory_management_operation WHERE space_id=? AND id=?",
                this::operation,space,id).stream().findFirst().orElseThrow(()->new MemoryRequestException(404,"记忆处理任务不存在或已被重置"));
    }

    private Operation operation(ResultSet rs,int row) throws SQLException {
        return new Operation(rs.getString("id"),rs.getString("source_id"),rs.getString("kind"),
                rs.getString("payload_hash"),rs.getLong("result_version"),rs.getString("state"),
                Instant.parse(rs.getString("updated_at")));
    }

    /**
     * Order matters: the version check comes first so a stale caller changes nothing, and the
     * operation row records version+1 to match the bumped document.
     */
    public Operation mutate(String space,String id,long version,String kind,String text,String request,
                            String hash,Instant now) {
        // Optimistic lock: exactly one row changes only when the stored version equals the
        // caller's. A changed or missing source updates zero rows and gives 409. On a match the
        // source is marked REVOKED and its version goes up by one, for example from 3 to 4.
        if(jdbc.update("UPDATE memory_source_document SET state='REVOKED',version=version+1 WHERE space_id=? AND id=? AND version=?",space,id,version)!=1)
            throw new MemoryRequestException(409,"记忆来源已变化，请刷新后重试");
        // DELETE cancels every sync operation for the source, even succeeded ones, and resets any
        // unverified deletion to PENDING. Other kinds cancel only sync operations that have not
        // succeeded.
        if(kind.equals("DELETE")) {
            jdbc.update("UPDATE memory_sync_operation SET state='CANCELLED',error_code='SOURCE_WITHDRAWN' WHERE source_id=?",id);
            jdbc.update("""
                    UPDATE memory_deletion SET state='PENDING' WHERE space_id=? AND document_id=
                    (SELECT document_id FROM memory_source_document WHERE id=?) AND state<>'VERIFIED'
                    """,space,id);
        } else jdbc.update("UPDATE memory_sync_operation SET state='CANCELLED',error_code='SOURCE_WITHDRAWN' WHERE source_id=? AND state<>'SUCCEEDED'",id);
        // Any earlier correction is dropped. CORRECT then stores the new text tagged with the new
        // version.
        jdbc.update("DELETE FROM memory_correction WHERE source_id=?",id);
        if(kind.equals("CORRECT")) jdbc.update("INSERT INTO memory_correction VALUES(?,?,?,?)",id,version+1,text,now.toString());
        String task=UUID.randomUUID().toString();
        // A DELETE stays PENDING only while an unverified deletion exists for the source's
        // document. Every other case is recorded as SUCCEEDED at once.
        boolean pending=kind.equals("DELETE") && target(space,id).isPresent();
        jdbc.update("INSERT INTO memory_management_operation VALUES(?,?,?,?,?,?,?,?,?)",
                task,space,id,request,kind,hash,version+1,pending?"PENDING":"SUCCEEDED",now.toString());
        // Re-reads the inserted row so the caller gets the stored values.
        return operation(space,task);
    }
    /**
     * Builds the remote target from the first unverified deletion of the source's document in the
     * space. The result is empty when that deletion is verified or absent.
     */
    public Optional<MemoryRemoteGateway.Target> target(String space,String source) {
        return jdbc.query("""
                SELECT t.* FROM memory_deletion t JOIN memory_source_document d ON d.document_id=t.document_id AND d.space_id=t.space_id
                WHERE d.id=? AND t.space_id=? AND t.state<>'VERIFIED'
                """,(rs,row)->new MemoryRemoteGateway.Target(space,rs.getString("document_id"),
                rs.getString("recipient_fingerprint"),rs.getString("operation_id")),source,space).stream().findFirst();
    }

    /**
     * Sets the operation's state and timestamp. For the final states SUCCEEDED, FAILED and UNKNOWN
     * it also moves the source's unverified deletion, mapping SUCCEEDED to VERIFIED. A FAILED or
     * UNKNOWN deletion therefore still counts in MemoryRecallRepository.deletionPending.
     */
    public void status(String space,Operation operation,String state,Instant now) {
        jdbc.update("UPDATE memory_management_operation SET state=?,updated_at=? WHERE space_id=? AND id=?",
                state,now.toString(),space,operation.id());
        if(List.of("SUCCEEDED","FAILED","UNKNOWN").contains(state)) jdbc.update("""
                UPDATE memory_deletion SET state=? WHERE space_id=? AND document_id=
                (SELECT document_id FROM memory_source_document WHERE id=?) AND state<>'VERIFIED'
                """,state.equals("SUCCEEDED")?"VERIFIED":state,space,operation.sourceId());
    }
}
