/*
 * Stores the sync pipeline for captured source documents. candidates pages through CAPTURED
 * documents of a space with a stored rowid cursor, and enqueue turns one document into a PENDING
 * operation. due lists operations ready to run, claim charges a daily usage counter and takes a
 * lease, and finish records the outcome and ends the lease. The token from claim must be passed to
 * finish, which changes only an operation still CLAIMED with that token. invalidate revokes a
 * document and cancels its unfinished operations.
 */
package sollenor.agent.network.memory.repository;

import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.network.memory.model.MemoryModels;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository @RequiredArgsConstructor
public class MemorySyncRepository {
    private final JdbcTemplate jdbc;
    /**
     * ordinal is the table rowid used as the paging cursor; revision holds authorization_revision,
     * and receipt() packs id, space, revision and generation.
     */
    public record SourceRow(long ordinal,String id,String space,long version,long generation,long revision,String session,String turn,String message,Instant occurredAt,MemorySourceRegistry.Channel channel,String hash,String document,String recipient){public MemorySourceRegistry.Receipt receipt(){return new MemorySourceRegistry.Receipt(id,space,revision,generation);}}
    /**
     * occurred_at is stored as ISO-8601 text for Instant.parse, and channel must name a Channel
     * constant, or valueOf throws IllegalArgumentException.
     */
    private static final RowMapper<SourceRow> SOURCE=(rs,n)->new SourceRow(rs.getLong("ordinal"),rs.getString("id"),rs.getString("space_id"),rs.getLong("version"),rs.getLong("generation"),rs.getLong("authorization_revision"),rs.getString("session_id"),rs.getString("turn_id"),rs.getString("message_id"),Instant.parse(rs.getString("occurred_at")),MemorySourceRegistry.Channel.valueOf(rs.getString("channel")),rs.getString("content_hash"),rs.getString("document_id"),rs.getString("recipient_fingerprint"));
    /**
     * When one turn has several CAPTURED documents, rowid DESC LIMIT 1 picks the most recently
     * inserted.
     */
    public Optional<SourceRow> source(String owner,String environment,String session,String turn){return jdbc.query("SELECT d.rowid AS ordinal,d.* FROM memory_source_document d JOIN memory_space s ON s.id=d.space_id\nWHERE s.owner_id=? AND s.environment=? AND d.session_id=? AND d.turn_id=? AND d.state='CAPTURED'\nORDER BY d.rowid DESC LIMIT 1\n",SOURCE,owner,environment,session,turn).stream().findFirst();}
    public Optional<SourceRow> source(String sourceId){return jdbc.query("SELECT rowid AS ordinal,* FROM memory_source_document WHERE id=? AND state='CAPTURED'",SOURCE,sourceId).stream().findFirst();}
    /**
     * Unlike source(id), this also returns a non-CAPTURED document, such as a REVOKED one, as long
     * as a memory_correction row refers to it.
     */
    public Optional<SourceRow> sourceForRecall(String sourceId){return jdbc.query("SELECT rowid AS ordinal,* FROM memory_source_document\nWHERE id=? AND (state='CAPTURED' OR EXISTS(SELECT 1 FROM memory_correction c WHERE c.source_id=memory_source_document.id))\n",SOURCE,sourceId).stream().findFirst();}
    /**
     * No state filter here, but the space must match, so an id from another space finds nothing.
     */
    public Optional<SourceRow> sourceForManagement(String space,String sourceId){return jdbc.query("SELECT rowid AS ordinal,* FROM memory_source_document WHERE space_id=? AND id=?",SOURCE,space,sourceId).stream().findFirst();}
    /**
     * The insert makes sure a cursor row exists before last_rowid is read; an existing cursor is
     * left untouched.
     */
    public List<SourceRow> candidates(String space,int limit){jdbc.update("INSERT INTO memory_sync_cursor(space_id) VALUES(?) ON CONFLICT DO NOTHING",space);var last=jdbc.queryForObject("SELECT last_rowid FROM memory_sync_cursor WHERE space_id=?",Long.class,space);
        // The cursor moves to the last ordinal returned. For example, last 40 with rows 41 and 57
        // stores 57, and a later empty page stores 0, so the next call rescans the space from the
        // start.
        var rows=jdbc.query("SELECT rowid AS ordinal,* FROM memory_source_document WHERE space_id=? AND state='CAPTURED' AND rowid>? ORDER BY rowid LIMIT ?",SOURCE,space,last,limit);jdbc.update("UPDATE memory_sync_cursor SET last_rowid=? WHERE space_id=?",rows.isEmpty()?0L:rows.getLast().ordinal(),space);return rows;}
    /**
     * Inserts only while the space has fewer than 1000 operations outside SUCCEEDED, FAILED and
     * CANCELLED. A second operation for the same source hits the source_id conflict; in both cases
     * nothing is inserted and no error is raised.
     */
    public void enqueue(SourceRow source){jdbc.update("INSERT INTO memory_sync_operation(id,source_id,state) SELECT ?,?,'PENDING'\nWHERE (SELECT COUNT(*) FROM memory_sync_operation o JOIN memory_source_document d ON d.id=o.source_id\nWHERE d.space_id=? AND o.state NOT IN ('SUCCEEDED','FAILED','CANCELLED'))<1000\nON CONFLICT(source_id) DO NOTHING\n",UUID.randomUUID().toString(),source.id(),source.space());}
    /**
     * Any operation of the source that is not SUCCEEDED, FAILED included, becomes CANCELLED with
     * SOURCE_INVALID.
     */
    public void invalidate(String sourceId){jdbc.update("UPDATE memory_source_document SET state='REVOKED' WHERE id=?",sourceId);jdbc.update("UPDATE memory_sync_operation SET state='CANCELLED',error_code='SOURCE_INVALID' WHERE source_id=? AND state<>'SUCCEEDED'",sourceId);}
    public record Operation(String id,String sourceId,String state,int attempts,int queries,String token){}
    private static final RowMapper<Operation> OPERATION=(rs,n)->new Operation(rs.getString("id"),rs.getString("source_id"),rs.getString("state"),rs.getInt("attempts"),rs.getInt("queries"),rs.getString("claim_token"));
    /**
     * Times are epoch milliseconds. A CLAIMED row is due once its lease claimed_until has passed;
     * the other active states are due by next_attempt_at.
     */
    public List<Operation> due(String space,long now,int limit){return jdbc.query("SELECT o.* FROM memory_sync_operation o JOIN memory_source_document d ON d.id=o.source_id\nWHERE d.space_id=? AND ((o.state='CLAIMED' AND o.claimed_until<=?) OR\n(o.state IN ('PENDING','RETRY_WAIT','SUBMITTED','UNKNOWN') AND o.next_attempt_at<=?))\nORDER BY o.next_attempt_at,o.id LIMIT ?\n",OPERATION,space,now,now,limit);}
    public Optional<String> claim(Operation operation,String space,String day,long now,int dailyLimit,MemoryModels.Meter meter){
        // The column name is concatenated into SQL below, so it only ever comes from these four
        // constants.
        var column=switch(meter){case WRITE->"write_calls";case STATUS->"status_calls";case RECALL->"recall_calls";case LEGACY_QUERY->"query_calls";};
        // Creates the day's usage row so the conditional increment below has a row to match.
        var query=meter!=MemoryModels.Meter.WRITE;jdbc.update("INSERT INTO memory_sync_usage(space_id,day) VALUES(?,?) ON CONFLICT DO NOTHING",space,day);
        // Charges the call only while the counter is below dailyLimit; with a limit of 100 and
        // write_calls at 100, no row updates and the claim is refused.
        if(jdbc.update("UPDATE memory_sync_usage SET "+column+"="+column+"+1 WHERE space_id=? AND day=? AND "+column+"<?",space,day,dailyLimit)==0)return Optional.empty();
        var token=UUID.randomUUID().toString();
        // Leases for 30 seconds. WRITE adds to attempts, the other meters to queries. The row must
        // still be in the state due saw, or be a CLAIMED row whose lease expired; the
        // state<>'CLAIMED' term stops a live lease being taken over.
        var updated=jdbc.update("UPDATE memory_sync_operation SET state='CLAIMED',claim_token=?,claimed_until=?,attempts=attempts+?,queries=queries+?\nWHERE id=? AND ((state='CLAIMED' AND claimed_until<=?) OR (state=? AND state<>'CLAIMED'))\n",token,now+30_000,query?0:1,query?1:0,operation.id(),now,operation.state());
        // Another claimer won or the state changed, so the usage charge taken above is refunded.
        if(updated==0){jdbc.update("UPDATE memory_sync_usage SET "+column+"="+column+"-1 WHERE space_id=? AND day=?",space,day);return Optional.empty();}
        return Optional.of(token);}
    /**
     * A stale token or a row no longer CLAIMED makes finish a no-op. operations lists at most 100
     * rows, in id order.
     */
    public void finish(String id,String token,String state,long nextAttempt,String reason){jdbc.update("UPDATE memory_sync_operation SET state=?,next_attempt_at=?,error_code=?,claimed_until=0 WHERE id=? AND claim_token=? AND state='CLAIMED'",state,nextAttempt,reason,id,token);} public List<Operation> operations(String space){return jdbc.query("SELECT o.* FROM memory_sync_operation o JOIN memory_source_document d ON d.id=o.source_id WHERE d.space_id=? ORDER BY o.id LIMIT 100",OPERATION,space);}
}
