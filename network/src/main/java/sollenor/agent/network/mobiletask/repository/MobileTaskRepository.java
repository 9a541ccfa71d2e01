/*
 * Reads and writes mobile tasks and their delivery records through `JdbcTemplate`. Every statement
 * filters or stores by `owner_id`. `mapTask` turns each task row into a `MobileTask`, and it uses
 * `nullableInt` so that a NULL `weekday` or `day_of_month` comes back as null rather than 0.
 * `update` and `delete` take an expected version and return the affected row count, so the caller
 * gets 0 when the row is missing or its version has changed. The `enabled` flag is stored as 1 or
 * 0 and read back by comparing with 1.
 */
package sollenor.agent.network.mobiletask.repository;

import sollenor.agent.network.mobiletask.model.MobileTaskModels.MobileTask;
import sollenor.agent.network.mobiletask.model.MobileTaskModels.MobileTaskDelivery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class MobileTaskRepository {
    private final JdbcTemplate jdbcTemplate;

    /**
     * Builds the SQL text step by step and fills `args` in the same order as the placeholders. A
     * null `enabled` means no filter on that column.
     */
    public List<MobileTask> findPage(String ownerId, String query, Boolean enabled, int offset, int limit) {
        StringBuilder sql = new StringBuilder("""
                SELECT id, title, body, recurrence, hour, minute, weekday, day_of_month,
                       once_date, timezone, enabled, version
                FROM mobile_task
                WHERE owner_id = ?
                """);
        List<Object> args = new ArrayList<>();
        args.add(ownerId);
        if (enabled != null) {
            sql.append(" AND enabled = ?");
            args.add(enabled ? 1 : 0);
        }
        // Example: a query of "  Walk " becomes the pattern "%walk%", which is matched against the
        // lowercased title and body. The pattern is added twice because there are two
        // placeholders.
        if (query != null && !query.isBlank()) {
            sql.append(" AND (LOWER(title) LIKE ? OR LOWER(body) LIKE ?)");
            String pattern = "%" + query.trim().toLowerCase() + "%";
            args.add(pattern);
            args.add(pattern);
        }
        // Enabled tasks sort first, then the most recently updated. `id` breaks ties so that
        // `LIMIT`/`OFFSET` paging sees a stable order. `limit` must be added before `offset` to
        // match the placeholder order.
        sql.append(" ORDER BY enabled DESC, updated_at DESC, id ASC LIMIT ? OFFSET ?");
        args.add(limit);
        args.add(offset);
        return jdbcTemplate.query(sql.toString(), this::mapTask, args.toArray());
    }

    /**
     * Returns every enabled task of the owner in a single unpaged list.
     */
    public List<MobileTask> findEnabled(String ownerId) {
        return jdbcTemplate.query("""
                SELECT id, title, body, recurrence, hour, minute, weekday, day_of_month,
                       once_date, timezone, enabled, version
                FROM mobile_task
                WHERE owner_id = ? AND enabled = 1
                ORDER BY updated_at DESC, id ASC
                """, this::mapTask, ownerId);
    }

    /**
     * Matches on both owner and id, so an id that belongs to another owner yields an empty
     * `Optional`.
     */
    public Optional<MobileTask> findById(String ownerId, String id) {
        List<MobileTask> rows = jdbcTemplate.query("""
                SELECT id, title, body, recurrence, hour, minute, weekday, day_of_month,
                       once_date, timezone, enabled, version
                FROM mobile_task
                WHERE owner_id = ? AND id = ?
                """, this::mapTask, ownerId, id);
        return rows.stream().findFirst();
    }

    /**
     * Sets `created_at` and `updated_at` to the same instant, and stores `task.version()` exactly
     * as the caller gives it.
     */
    public void insert(String ownerId, MobileTask task, long nowEpochMillis) {
        jdbcTemplate.update("""
                INSERT INTO mobile_task(
                    id, owner_id, title, body, recurrence, hour, minute, weekday,
                    day_of_month, once_date, timezone, enabled, version, created_at, updated_at
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                task.id(), ownerId, task.title(), task.body(), task.recurrence(), task.hour(), task.minute(),
                task.weekday(), task.dayOfMonth(), task.onceDate(), task.timeZone(), task.enabled() ? 1 : 0,
                task.version(), nowEpochMillis, nowEpochMillis);
    }

    /**
     * `task.version()` is not used here. The database raises the stored version by one, and only
     * `expectedVersion` gates the write. Example: stored version 3 and `expectedVersion` 3 returns
     * 1 and leaves version 4; repeating the call with 3 returns 0.
     */
    public int update(String ownerId, MobileTask task, long expectedVersion, long nowEpochMillis) {
        return jdbcTemplate.update("""
                UPDATE mobile_task
                SET title = ?, body = ?, recurrence = ?, hour = ?, minute = ?, weekday = ?,
                    day_of_month = ?, once_date = ?, timezone = ?, enabled = ?,
                    version = version + 1, updated_at = ?
                WHERE owner_id = ? AND id = ? AND version = ?
                """,
                task.title(), task.body(), task.recurrence(), task.hour(), task.minute(), task.weekday(),
                task.dayOfMonth(), task.onceDate(), task.timeZone(), task.enabled() ? 1 : 0,
                nowEpochMillis, ownerId, task.id(), expectedVersion);
    }

    /**
     * Returns 0 rather than throwing when the id is unknown, belongs to another owner, or the
     * version no longer matches.
     */
    public int delete(String ownerId, String id, long expectedVersion) {
        return jdbcTemplate.update("""
                DELETE FROM mobile_task
                WHERE owner_id = ? AND id = ? AND version = ?
                """, ownerId, id, expectedVersion);
    }

    /**
     * Lists deliveries newest first. `delivered_at` is stored as epoch milliseconds and turned
     * back into an `Instant`.
     */
    public List<MobileTaskDelivery> findDeliveries(String ownerId, String taskId, int offset, int limit) {
        return jdbcTemplate.query("""
                SELECT id, delivered_at
                FROM mobile_task_delivery
                WHERE owner_id = ? AND task_id = ?
                ORDER BY delivered_at DESC, id ASC
                LIMIT ? OFFSET ?
                """,
                (rs, rowNum) -> new MobileTaskDelivery(
                        rs.getString("id"),
                        Instant.ofEpochMilli(rs.getLong("delivered_at"))),
                ownerId,
                taskId,
                limit,
                offset);
    }

    /**
     * A second delivery with the same owner, task and `eventId` is skipped silently; the first row
     * keeps its `id` and `delivered_at`, and the `void` return does not tell the caller which case
     * happened. The bind order puts `taskId` before `ownerId`, which differs from the parameter
     * order.
     */
    public void insertDeliveryIgnoreDuplicate(
            String id,
            String ownerId,
            String taskId,
            String eventId,
            Instant deliveredAt) {
        jdbcTemplate.update("""
                INSERT INTO mobile_task_delivery(id, task_id, owner_id, event_id, delivered_at)
                VALUES(?, ?, ?, ?, ?)
                ON CONFLICT(owner_id, task_id, event_id) DO NOTHING
                """, id, taskId, ownerId, eventId, deliveredAt.toEpochMilli());
    }

    private MobileTask mapTask(ResultSet rs, int rowNum) throws SQLException {
        Integer weekday = nullableInt(rs, "weekday");
        Integer dayOfMonth = nullableInt(rs, "day_of_month");
        return new MobileTask(
                rs.getString("id"),
                rs.getString("title"),
                rs.getString("body"),
                rs.getString("recurrence"),
                rs.getInt("hour"),
                rs.getInt("minute"),
                weekday,
                dayOfMonth,
                rs.getString("once_date"),
                rs.getString("timezone"),
                rs.getInt("enabled") == 1,
                rs.getLong("version"));
    }

    /**
     * `getInt` returns 0 for SQL NULL, so `wasNull` must be checked right after it, before any
     * other column is read.
     */
    private Integer nullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }
}
