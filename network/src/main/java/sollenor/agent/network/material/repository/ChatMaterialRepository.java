package sollenor.agent.network.material.repository;

import sollenor.agent.network.material.model.ChatMaterial;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ChatMaterialRepository {

    private static final String COLUMNS = """
            SELECT id, owner_id, file_id, channel, session_kind, session_id, project_id, session_title, turn_id,
                   category, sub_type, original_name, media_type, size_bytes, sha256, archive_path, material_date,
                   created_at, updated_at
            FROM chat_material
            """;

    private final JdbcTemplate jdbcTemplate;

    /** Search conditions; a null field does not filter. Dates are inclusive YYYY-MM-DD. */
    public record Filter(String category, String subType, String channel, String sessionKind, String sessionId,
                         String fromDate, String toDate, String query) {
    }

    public record PageResult(List<ChatMaterial> items, long total, int limit, int offset) {
    }

    /** Counts of the owner's materials, in all and by category and by sub type. */
    public record SummaryResult(long total, Map<String, Long> categories, Map<String, Long> subTypes) {
    }

    public void insert(ChatMaterial material) {
        jdbcTemplate.update("""
                INSERT INTO chat_material(id, owner_id, file_id, channel, session_kind, session_id, project_id,
                    session_title, turn_id, category, sub_type, original_name, media_type, size_bytes, sha256,
                    archive_path, material_date, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, material.id(), material.ownerId(), material.fileId(), material.channel(),
                material.sessionKind(), material.sessionId(), material.projectId(), material.sessionTitle(),
                material.turnId(), material.category(), material.subType(), material.originalName(),
                material.mediaType(), material.sizeBytes(), material.sha256(), material.archivePath(),
                material.date(), material.createdAt().toEpochMilli(),
                material.updatedAt() == null ? null : material.updatedAt().toEpochMilli());
    }

    /** Newest first; the query matches the original name or the session title. */
    public PageResult search(String ownerId, Filter filter, int limit, int offset) {
        StringBuilder where = new StringBuilder(" WHERE owner_id = ?");
        List<Object> args = new ArrayList<>(List.of(ownerId));
        condition(where, args, " AND category = ?", filter.category());
        condition(where, args, " AND sub_type = ?", filter.subType());
        condition(where, args, " AND channel = ?", filter.channel());
        condition(where, args, " AND session_kind = ?", filter.sessionKind());
        condition(where, args, " AND session_id = ?", filter.sessionId());
        condition(where, args, " AND material_date >= ?", filter.fromDate());
        condition(where, args, " AND material_date <= ?", filter.toDate());
        if (filter.query() != null && !filter.query().isBlank()) {
            where.append(" AND (instr(lower(original_name), lower(?)) > 0 OR instr(lower(session_title), lower(?)) > 0)");
            args.add(filter.query().strip());
            args.add(filter.query().strip());
        }
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM chat_material" + where, Long.class, args.toArray());
        args.add(limit);
        args.add(offset);
        List<ChatMaterial> items = jdbcTemplate.query(COLUMNS + where + " ORDER BY created_at DESC, id ASC LIMIT ? OFFSET ?",
                this::map, args.toArray());
        return new PageResult(items, total == null ? 0 : total, limit, offset);
    }

    public SummaryResult summarize(String ownerId) {
        Map<String, Long> categories = new LinkedHashMap<>();
        Map<String, Long> subTypes = new LinkedHashMap<>();
        jdbcTemplate.query("""
                SELECT category, sub_type, COUNT(*) FROM chat_material WHERE owner_id = ?
                GROUP BY category, sub_type ORDER BY category, sub_type
                """, (ResultSet row) -> {
            categories.merge(row.getString(1), row.getLong(3), Long::sum);
            subTypes.merge(row.getString(2), row.getLong(3), Long::sum);
        }, ownerId);
        return new SummaryResult(categories.values().stream().mapToLong(Long::longValue).sum(), categories, subTypes);
    }

    public Optional<ChatMaterial> findByFileId(String ownerId, String fileId) {
        return jdbcTemplate.query(COLUMNS + " WHERE owner_id = ? AND file_id = ?", this::map, ownerId, fileId)
                .stream().findFirst();
    }

    public void deleteByFileId(String ownerId, String fileId) {
        jdbcTemplate.update("DELETE FROM chat_material WHERE owner_id = ? AND file_id = ?", ownerId, fileId);
    }

    private static void condition(StringBuilder where, List<Object> args, String sql, String value) {
        if (value != null) {
            where.append(sql);
            args.add(value);
        }
    }

    private ChatMaterial map(ResultSet row, int rowNumber) throws SQLException {
        long updatedAt = row.getLong("updated_at");
        Instant updated = row.wasNull() ? null : Instant.ofEpochMilli(updatedAt);
        return new ChatMaterial(row.getString("id"), row.getString("owner_id"), row.getString("file_id"),
                row.getString("channel"), row.getString("session_kind"), row.getString("session_id"),
                row.getString("project_id"), row.getString("session_title"), row.getString("turn_id"),
                row.getString("category"), row.getString("sub_type"), row.getString("original_name"),
                row.getString("media_type"), row.getLong("size_bytes"), row.getString("sha256"),
                row.getString("archive_path"), row.getString("material_date"),
                Instant.ofEpochMilli(row.getLong("created_at")), updated);
    }
}
