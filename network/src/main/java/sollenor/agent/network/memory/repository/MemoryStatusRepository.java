/*
 * Reads per-space memory sync figures for a status view: the day's call counters, counts of source
 * documents in a given state, operation counts by state, the earliest scheduled attempt among
 * unfinished operations, and the day's skip counts by reason. Each method runs one query through
 * the shared JdbcTemplate. An absent row reads as zero or as an empty map, except oldestPending,
 * which yields null.
 */
package sollenor.agent.network.memory.repository;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

@Repository @RequiredArgsConstructor
public class MemoryStatusRepository {
    private final JdbcTemplate jdbc;
    /**
     * Takes the first row for the space and day; a day with no usage row yet reads as an all-zero
     * Usage rather than null.
     */
    public Usage usage(String space, String day) {
        return jdbc.query("SELECT write_calls,query_calls,status_calls,recall_calls FROM memory_sync_usage WHERE space_id=? AND day=?",(rs,n)->new Usage(rs.getInt("write_calls"),rs.getInt("query_calls"),rs.getInt("status_calls"),rs.getInt("recall_calls")),space,day).stream().findFirst().orElse(new Usage(0,0,0,0));
    }
    /**
     * COUNT(*) yields a row even when nothing matches; the null guard still maps a null result to
     * 0.
     */
    public long sources(String space,String state){var v=jdbc.queryForObject("SELECT COUNT(*) FROM memory_source_document WHERE space_id=? AND state=?",Long.class,space,state);return v==null?0:v;}
    /**
     * The LinkedHashMap keeps the ORDER BY state order; states with no operations in the space are
     * absent, not present with zero.
     */
    public Map<String,Long> operations(String space){var out=new LinkedHashMap<String,Long>();jdbc.query("SELECT o.state AS state, COUNT(*) AS total FROM memory_sync_operation o\nJOIN memory_source_document d ON d.id=o.source_id WHERE d.space_id=? GROUP BY o.state ORDER BY o.state\n",(RowCallbackHandler)rs->out.put(rs.getString("state"),rs.getLong("total")),space);return out;}
    // MIN over no rows still yields one row holding NULL
    public Instant oldestPending(String space){return jdbc.query("SELECT MIN(o.next_attempt_at) FROM memory_sync_operation o\nJOIN memory_source_document d ON d.id=o.source_id\nWHERE d.space_id=? AND o.state IN ('PENDING','CLAIMED','SUBMITTED','RETRY_WAIT','UNKNOWN')\n",rs->{if(!rs.next())return null;long v=rs.getLong(1);return rs.wasNull()?null:Instant.ofEpochMilli(v);},space);}
    /**
     * Reasons keep the query's alphabetical order; a day with no skips returns an empty map.
     */
    public Map<String,Long> skipped(String space,String day){var out=new LinkedHashMap<String,Long>();jdbc.query("SELECT reason,skipped FROM memory_source_skip WHERE space_id=? AND day=? ORDER BY reason",(RowCallbackHandler)rs->out.put(rs.getString("reason"),rs.getLong("skipped")),space,day);return out;}
    /**
     * Components follow the SELECT column order, so query_calls lands in legacyCombinedQueries.
     */
    public record Usage(int writeCalls,int legacyCombinedQueries,int statusCalls,int recallCalls){}
}
