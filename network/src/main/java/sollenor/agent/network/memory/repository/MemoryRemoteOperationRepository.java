/*
 * Tracks a remote memory operation in two tables: one row per operation in memory_remote_operation
 * carrying one-way progress flags, and one row per child in memory_remote_child. begin runs in a
 * transaction and creates the operation only when a matching memory_deletion registration exists.
 * It also rejects reuse of an operation id with a different payload hash. observe stores parent
 * and child status snapshots after checking them against the stored children. step, child and
 * acknowledge then set individual flags by operation id.
 */
package sollenor.agent.network.memory.repository;

import sollenor.agent.network.memory.client.MemoryRemoteGateway;
import sollenor.agent.network.memory.service.MemoryRequestException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Repository
public class MemoryRemoteOperationRepository {
    private final JdbcTemplate jdbc;
    /**
     * Built from the injected manager so that begin and observe run all their statements in one
     * transaction.
     */
    private final TransactionTemplate transaction;
    public MemoryRemoteOperationRepository(JdbcTemplate jdbc, PlatformTransactionManager manager) {
        this.jdbc = jdbc;
        this.transaction = new TransactionTemplate(manager);
    }
    /**
     * Mirrors one memory_remote_operation row; each flag maps to the column read in operation()
     * and written by the matching Step.
     */
    public record Operation(String id, boolean acknowledged, boolean terminalSeen,
                            boolean documentRequested, boolean documentDeleted, boolean factsChecked,
                            boolean parentRequested, boolean parentDeleted) {}
    public record Child(String id, String status, boolean deleteRequested, boolean deleted) {}
    /**
     * Returns true only when this call inserted the row; a retry with the same hash returns false,
     * and a different hash throws 409. Boolean.TRUE.equals turns a null result from execute into
     * false.
     */
    public boolean begin(MemoryRemoteGateway.Target target, String hash) {
        // 登记检查、操作插入和请求哈希比对在同一事务中完成。
        return Boolean.TRUE.equals(transaction.execute(status -> {
            // 只有已登记的外发目标才允许创建或复用操作。
            if (!Boolean.TRUE.equals(jdbc.queryForObject("""
                    SELECT EXISTS(SELECT 1 FROM memory_deletion WHERE space_id=? AND document_id=?
                    AND recipient_fingerprint=? AND operation_id=?)
                    """, Boolean.class, target.spaceId(), target.documentId(),
                    target.recipientFingerprint(), target.operationId()))) {
                throw new MemoryRequestException(409, "外发目标尚未登记");
            }
            // DO NOTHING makes count 0 instead of failing when the operation id is already stored,
            // so repeated calls fall through to the hash check.
            int count = jdbc.update("""
                    INSERT INTO memory_remote_operation(operation_id,space_id,document_id,recipient_fingerprint,payload_hash)
                    VALUES(?,?,?,?,?) ON CONFLICT(operation_id) DO NOTHING
                    """, target.operationId(), target.spaceId(), target.documentId(),
                    target.recipientFingerprint(), hash);
            // 同一操作 ID 只能代表同一次外发内容。
            String existing = jdbc.queryForObject("""
                    SELECT payload_hash FROM memory_remote_operation WHERE operation_id=? AND space_id=?
                    AND document_id=? AND recipient_fingerprint=?""", String.class, target.operationId(),
                    target.spaceId(), target.documentId(), target.recipientFingerprint());
            if (!hash.equals(existing)) {
                throw new MemoryRequestException(409, "记忆操作内容已变化，不能复用原操作 ID");
            }
            // Example: the first call inserts and count is 1, giving true; an identical retry gets
            // count 0 and hash equality, giving false.
            return count == 1;
        }));
    }
    /**
     * Empty when no row matches all four target keys, not just the operation id.
     */
    public Optional<Operation> operation(MemoryRemoteGateway.Target target) {
        return jdbc.query("""
                SELECT * FROM memory_remote_operation WHERE operation_id=? AND space_id=? AND document_id=?
                AND recipient_fingerprint=?
                """, (rs, n) -> new Operation(rs.getString("operation_id"), rs.getBoolean("acknowledged"),
                rs.getBoolean("terminal_seen"), rs.getBoolean("document_delete_requested"),
                rs.getBoolean("document_deleted"), rs.getBoolean("facts_checked"),
                rs.getBoolean("parent_delete_requested"), rs.getBoolean("parent_deleted")), target.operationId(),
                target.spaceId(), target.documentId(), target.recipientFingerprint()).stream().findFirst();
    }
    public void acknowledge(String operation) {
        jdbc.update("UPDATE memory_remote_operation SET acknowledged=1 WHERE operation_id=?", operation);
    }
    /**
     * Returns false and writes nothing when the snapshot is rejected, because every check runs
     * before the first update.
     */
    public boolean observe(String operation, String parentStatus, List<Child> children, boolean terminal) {
        // 所有快照和终态在同一事务里更新。
        return Boolean.TRUE.equals(transaction.execute(status -> {
            // 成员的终态不可逆，不得再回退为未结束状态。
            // 已请求删除的成员可以不再出现在快照中，其余已知成员必须出现。
            Map<String, Child> latest = new HashMap<>();
            // If an id appears twice, the later entry wins here, and the upsert loop below also
            // writes them in order, so the stored status agrees.
            children.forEach(item -> latest.put(item.id(), item));
            for (Child previous : children(operation)) {
                Child current = latest.get(previous.id());
                // Example: stored child A has delete_requested 0 and is absent from the snapshot,
                // so the whole snapshot is refused.
                if (current == null && !previous.deleteRequested()) return false;
                // Example: stored status "completed" and snapshot status "running" gives false;
                // "failed" to "completed" is accepted, since both are ended.
                if (current != null && ended(previous.status()) && !ended(current.status())) return false;
            }
            for (Child child : children) {
                // The upsert only changes status, keeping delete_requested and deleted as set by
                // child().
                jdbc.update("""
                        INSERT INTO memory_remote_child(operation_id,child_id,status) VALUES(?,?,?)
                        ON CONFLICT(operation_id,child_id) DO UPDATE SET status=excluded.status
                        """, operation, child.id(), child.status());
            }
            // terminal_seen takes the passed value on every accepted snapshot.
            jdbc.update("UPDATE memory_remote_operation SET parent_status=?,terminal_seen=? WHERE operation_id=?",
                    parentStatus, terminal, operation);
            return true;
        }));
    }
    public List<Child> children(String operation) {
        return jdbc.query("SELECT * FROM memory_remote_child WHERE operation_id=? ORDER BY child_id",
                (rs, n) -> new Child(rs.getString("child_id"), rs.getString("status"),
                        rs.getBoolean("delete_requested"), rs.getBoolean("deleted")), operation);
    }
    public enum Step {DOCUMENT_REQUESTED,DOCUMENT_DELETED,FACTS_CHECKED,PARENT_REQUESTED,PARENT_DELETED}
    /**
     * The interpolated column name can only be one of the switch's constant strings.
     */
    public void step(String operation, Step step) {
        String column = switch (step) {
            case DOCUMENT_REQUESTED -> "document_delete_requested";
            case DOCUMENT_DELETED -> "document_deleted";
            case FACTS_CHECKED -> "facts_checked";
            case PARENT_REQUESTED -> "parent_delete_requested";
            case PARENT_DELETED -> "parent_deleted";
        };
        jdbc.update("UPDATE memory_remote_operation SET " + column + "=1 WHERE operation_id=?", operation);
    }
    /**
     * Always sets delete_requested, which lets observe accept later snapshots that omit this
     * child.
     */
    public void child(String operation, String child, boolean deleted) {
        jdbc.update("UPDATE memory_remote_child SET delete_requested=1,deleted=? WHERE operation_id=? AND child_id=?",
                deleted, operation, child);
    }
    /**
     * Only "completed" and "failed" count as ended.
     */
    private boolean ended(String value) {return value.equals("completed") || value.equals("failed");}
}
