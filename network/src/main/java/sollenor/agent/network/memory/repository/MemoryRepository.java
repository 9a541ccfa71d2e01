/*
 * Stores per-space memory state through JdbcTemplate. This covers the space and its settings,
 * authorization and runtime-policy rows, daily skip counters, idempotent command records, captured
 * source documents and their remote deletion registrations. Versioned updates put the expected
 * version or revision in the WHERE clause, and conflict() turns any count other than 1 into a 409.
 * Changing or revoking authorization cancels unfinished sync operations and marks every source
 * document of the space REVOKED. The capture, current and recordRemoteOperation methods act on a
 * source in that order. The last of them writes the memory_deletion row that
 * MemoryRemoteOperationRepository.begin requires.
 */
package sollenor.agent.network.memory.repository;

import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.network.memory.model.MemoryModels;
import sollenor.agent.network.memory.service.MemoryRequestException;

import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class MemoryRepository {
    private final JdbcTemplate jdbc;
    /**
     * Get-or-create: on a repeat the conflict keeps the first row, so the fresh UUID is discarded
     * and the stored id is returned. The three companion rows are then ensured with their column
     * defaults.
     */
    public String space(String owner, String environment) {
        jdbc.update("INSERT INTO memory_space(id,owner_id,environment) VALUES(?,?,?) ON CONFLICT(owner_id,environment) DO NOTHING",UUID.randomUUID().toString(), owner, environment);
        String id = jdbc.queryForObject("SELECT id FROM memory_space WHERE owner_id=? AND environment=?", String.class, owner, environment);
        jdbc.update("INSERT INTO memory_settings(space_id) VALUES(?) ON CONFLICT DO NOTHING", id);
        jdbc.update("INSERT INTO memory_authorization(space_id) VALUES(?) ON CONFLICT DO NOTHING", id);
        jdbc.update("INSERT INTO memory_runtime_policy(space_id) VALUES(?) ON CONFLICT DO NOTHING", id);
        return id;
    }
    public MemoryModels.RuntimePolicy runtimePolicy(String space) {
        // Inserting first ensures a space without a policy row gets a default one, instead of
        // queryForObject failing on zero rows.
        jdbc.update("INSERT INTO memory_runtime_policy(space_id) VALUES(?) ON CONFLICT DO NOTHING", space);
        return jdbc.queryForObject("SELECT * FROM memory_runtime_policy WHERE space_id=?", (rs, n) -> new MemoryModels.RuntimePolicy(space, rs.getLong("version"), rs.getInt("batch_size"), rs.getInt("daily_write_limit"), rs.getInt("daily_status_limit"), rs.getInt("daily_recall_limit")), space);
    }
    /**
     * Example: expectedVersion 3 with stored version 3 updates the row to version 4 and returns it
     * re-read. A stored version of 4 updates no row and throws 409.
     */
    public MemoryModels.RuntimePolicy runtimePolicy(String space, long expectedVersion, int batchSize, int writeLimit, int statusLimit, int recallLimit) {
        conflict(jdbc.update("""
                UPDATE memory_runtime_policy SET version=version+1,batch_size=?,daily_write_limit=?,
                daily_status_limit=?,daily_recall_limit=? WHERE space_id=? AND version=?
                """, batchSize, writeLimit, statusLimit, recallLimit, space, expectedVersion));
        return runtimePolicy(space);
    }
    /**
     * The first skip for a space, day and reason stores 1, and each later one adds 1.
     */
    public void recordSkip(String space, String day, String reason) {
        jdbc.update("""
                INSERT INTO memory_source_skip(space_id,day,reason,skipped) VALUES(?,?,?,1)
                ON CONFLICT(space_id,day,reason) DO UPDATE SET skipped=skipped+1
                """, space, day, reason);
    }
    /**
     * Unlike runtimePolicy this inserts nothing, so it depends on space() having created the row.
     */
    public MemoryModels.Settings settings(String space) {
        return jdbc.queryForObject("SELECT * FROM memory_settings WHERE space_id=?", (rs, n) -> new MemoryModels.Settings(space, rs.getLong("version"), rs.getBoolean("auto_save"), rs.getBoolean("auto_recall")), space);
    }
    public MemoryModels.Grant grant(String space) {
        return jdbc.queryForObject("SELECT * FROM memory_authorization WHERE space_id=?", (rs, n) -> {
            String channels = rs.getString("channels");
            // Channels are stored as comma-joined enum names, sorted by authorize. An empty string
            // decodes to an empty set, and an unknown name makes valueOf throw.
            Set<MemorySourceRegistry.Channel> decoded = channels.isEmpty() ? Set.of() : Arrays.stream(channels.split(",")).map(MemorySourceRegistry.Channel::valueOf).collect(Collectors.toUnmodifiableSet());
            String effective = rs.getString("effective_at");
            return new MemoryModels.Grant(rs.getLong("revision"), rs.getBoolean("active"), rs.getString("recipient_fingerprint"), rs.getBoolean("allow_save"), rs.getBoolean("allow_recall"), decoded, effective == null ? null : Instant.parse(effective), rs.getInt("retention_days"), rs.getInt("daily_write_limit"), rs.getInt("daily_query_limit"), rs.getInt("policy_version"), MemoryModels.RecallMode.valueOf(rs.getString("recall_mode")));
        }, space);
    }
    public void settings(String space, long expected, boolean save, boolean recall) {
        conflict(jdbc.update("UPDATE memory_settings SET auto_save=?,auto_recall=?,version=version+1 WHERE space_id=? AND version=?", save, recall, space, expected));
    }
    /**
     * Sets active and bumps the revision only when expectedRevision matches. Example: channels {B,
     * A} are stored as "A,B". Invalidation runs only after conflict() accepts the update.
     */
    public void authorize(String space, MemoryModels.Authorization input, Instant now) {
        conflict(jdbc.update("""
                UPDATE memory_authorization SET revision=revision+1,active=1,recipient_fingerprint=?,
                allow_save=?,allow_recall=?,channels=?,effective_at=?,retention_days=?,daily_write_limit=?,daily_query_limit=?,
                policy_version=?,recall_mode=?
                WHERE space_id=? AND revision=?
                """, input.recipientFingerprint(), input.allowSave(), input.allowRecall(), input.channels().stream().map(Enum::name).sorted().collect(Collectors.joining(",")), now.toString(), input.retentionDays(), input.dailyWriteLimit(), input.dailyQueryLimit(), input.policyVersion(), input.recallMode().name(), space, input.expectedRevision()));
        invalidate(space);
    }
    /**
     * Keeps the other grant fields and only clears active, again guarded by the expected revision.
     */
    public void revoke(String space, long expected) {
        conflict(jdbc.update("UPDATE memory_authorization SET revision=revision+1,active=0 WHERE space_id=? AND revision=?", space, expected));
        invalidate(space);
    }
    /**
     * Cancels unfinished sync operations of the space's sources, leaving SUCCEEDED, FAILED and
     * already CANCELLED ones as they are. It then marks every source document of the space
     * REVOKED, so current() turns false for earlier receipts and recordRemoteOperation stops
     * matching them.
     */
    public void invalidate(String space) {
        jdbc.update("""
                UPDATE memory_sync_operation SET state='CANCELLED',error_code='AUTHORIZATION_CHANGED'
                WHERE source_id IN (SELECT id FROM memory_source_document WHERE space_id=?)
                AND state NOT IN ('SUCCEEDED','FAILED','CANCELLED')
                """, space);
        jdbc.update("UPDATE memory_source_document SET state='REVOKED' WHERE space_id=?", space);
    }
    /**
     * Looks up an earlier command by space and request id so a repeated request can be compared by
     * kind and hash and answered with the stored result.
     */
    public Optional<MemoryModels.Command> command(String space, String request) {
        return jdbc.query("SELECT * FROM memory_command WHERE space_id=? AND request_id=?", (rs, n) -> new MemoryModels.Command(rs.getString("kind"), rs.getString("payload_hash"), rs.getLong("result_revision"), Instant.parse(rs.getString("effective_at"))), space, request).stream().findFirst();
    }
    public void command(String space, String request, String kind, String hash, MemoryModels.AuthorizationResult result) {
        // The positional insert depends on memory_command's column order: space, request, kind,
        // hash, revision, effective time.
        jdbc.update("INSERT INTO memory_command VALUES(?,?,?,?,?,?)", space, request, kind, hash, result.revision(), result.effectiveAt().toString());
    }
    /**
     * Inserts a CAPTURED row under a fresh id whose remote document id is "ra-" plus that id. A
     * row already holding the same space, generation, session and turn is kept unchanged.
     */
    public Optional<MemorySourceRegistry.Receipt> capture(String space, MemorySourceRegistry.Source source, MemoryModels.Grant grant) {
        String id = UUID.randomUUID().toString();
        jdbc.update("""
                INSERT INTO memory_source_document(id,space_id,generation,session_id,turn_id,message_id,occurred_at,
                channel,content_hash,authorization_revision,state,document_id,recipient_fingerprint)
                VALUES(?,?,?,?,?,?,?,?,?,?,'CAPTURED',?,?) ON CONFLICT(space_id,generation,session_id,turn_id) DO NOTHING
                """, id, space, source.generation(), source.sessionId(), source.turnId(), source.messageId(), source.occurredAt().toString(), source.channel().name(), source.contentHash(), grant.revision(), "ra-"+id, grant.fingerprint());
        // Returns the stored receipt only if every source field matches, the row is still CAPTURED
        // and it carries the current grant revision. A repeat with equal content returns the
        // existing receipt. Different content, a revoked row or an older revision returns empty.
        return jdbc.query("""
                SELECT * FROM memory_source_document WHERE space_id=? AND generation=? AND session_id=? AND turn_id=?
                AND message_id=? AND content_hash=? AND channel=? AND occurred_at=? AND state='CAPTURED' AND authorization_revision=?
                """, (rs, n) -> new MemorySourceRegistry.Receipt(rs.getString("id"), space, rs.getLong("authorization_revision"), source.generation()), space, source.generation(), source.sessionId(), source.turnId(), source.messageId(), source.contentHash(), source.channel().name(), source.occurredAt().toString(), grant.revision()).stream().findFirst();
    }
    /**
     * True only while the source is still CAPTURED under the receipt's generation and
     * authorization revision.
     */
    public boolean current(MemorySourceRegistry.Receipt receipt, String space) {
        return Boolean.TRUE.equals(jdbc.queryForObject("""
                SELECT EXISTS(SELECT 1 FROM memory_source_document WHERE id=? AND space_id=? AND generation=?
                AND authorization_revision=? AND state='CAPTURED')
                """, Boolean.class, receipt.sourceId(), space, receipt.generation(), receipt.authorizationRevision()));
    }
    /**
     * The update matches when no operation id is stored yet or the same id is stored, so repeating
     * with one id succeeds. A different id updates nothing and throws 409.
     */
    public void recordRemoteOperation(MemorySourceRegistry.Receipt receipt, String operationId) {
        conflict(jdbc.update("""
                UPDATE memory_source_document SET remote_possible=1,remote_operation_id=? WHERE id=? AND space_id=?
                AND state='CAPTURED' AND (remote_operation_id IS NULL OR remote_operation_id=?)
                """, operationId, receipt.sourceId(), receipt.spaceId(), operationId));
        // 为该来源登记待删除的远端目标。
        jdbc.update("""
                INSERT INTO memory_deletion(space_id,document_id,recipient_fingerprint,operation_id,state)
                SELECT space_id,document_id,recipient_fingerprint,remote_operation_id,'TRACKED'
                FROM memory_source_document WHERE id=? ON CONFLICT(space_id,document_id) DO NOTHING
                """, receipt.sourceId());
    }
    /**
     * Every versioned or guarded update must touch exactly one row; zero means the expected state
     * changed.
     */
    private void conflict(int count) {
        if (count != 1) throw new MemoryRequestException(409, "记忆设置或授权已变化，请刷新后重试");
    }
}
