/*
 * Reads one owner's journal rows with plain SQL through JdbcTemplate. It either lists a bounded,
 * newest-first window of fragments cut to a fixed length, or fetches one full record by id.
 */
package sollenor.agent.network.record.service;

import sollenor.agent.network.record.model.RecordModels.JournalFragment;
import sollenor.agent.network.record.model.RecordModels.RecordEntry;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads journal records (table record_entry); its rows are written by the rest of the program.
 */
@Service
@RequiredArgsConstructor
public class RecordService {
    /**
     * FRAGMENT_LIMIT is bound as the LIMIT parameter; FRAGMENT_CHARACTERS is the cut length for
     * each fragment's text.
     */
    private static final int FRAGMENT_LIMIT = 8;
    private static final int FRAGMENT_CHARACTERS = 600;
    private final JdbcTemplate jdbc;

    /** At most 8 records dated from..to, newest date first, each cut to 600 characters. */
    public List<JournalFragment> journalFragments(String owner, LocalDate from, LocalDate to) {
        // Dates are bound as ISO text, so BETWEEN includes both ends. Ties on a date are ordered
        // by julianday of updated_at, newest first, and then by id, which keeps the order
        // repeatable.
        return jdbc.query("""
                SELECT id, record_date, content_text, updated_at FROM record_entry
                WHERE owner_id = ? AND record_date BETWEEN ? AND ?
                ORDER BY record_date DESC, julianday(updated_at) DESC, id LIMIT ?
                """, (rs, i) -> {
            String text = rs.getString("content_text");
            // Only text longer than 600 characters counts as truncated: 601 characters keep the
            // first 600 with truncated true, while exactly 600 stay whole.
            boolean truncated = text.length() > FRAGMENT_CHARACTERS;
            // updated_at must be ISO-8601 instant text for Instant.parse to accept it.
            return new JournalFragment(rs.getString("id"), LocalDate.parse(rs.getString("record_date")),
                    truncated ? text.substring(0, FRAGMENT_CHARACTERS) : text, truncated, Instant.parse(rs.getString("updated_at")));
        }, owner, from.toString(), to.toString(), FRAGMENT_LIMIT);
    }

    public RecordEntry getReference(String owner, String id) {
        // A missing row and a row of another owner both end in the same IllegalArgumentException.
        return jdbc.query("SELECT id, record_date, content_text FROM record_entry WHERE owner_id = ? AND id = ?",
                        (rs, i) -> new RecordEntry(rs.getString("id"), LocalDate.parse(rs.getString("record_date")), rs.getString("content_text")), owner, id)
                .stream().findFirst().orElseThrow(() -> new IllegalArgumentException("记录不存在"));
    }
}
