/*
 * Stores and reads per-owner review settings, access grants, fact snapshots and goals through
 * JdbcTemplate SQL, and turns rows into ReviewModels records with the row mappers declared at the
 * top. Settings, grants and goals carry a revision column that works as an optimistic lock: a
 * write matches the expected revision, and an affected-row count other than one becomes an
 * IllegalArgumentException. Instants are stored as Instant.toString text and compared in SQL
 * through julianday, so each expiry check takes the caller's current instant. Fact and
 * source-status rows are reached through their snapshot id, while the other queries filter on
 * owner_id.
 */
package sollenor.agent.network.review.repository;

import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.service.ReviewPolicy;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ReviewRepository {
  private final JdbcTemplate jdbc;

  /**
   * Periods and domains are stored as encoded text and read back through ReviewPolicy.decode, the
   * counterpart of the ReviewPolicy.encode calls in saveSettings; updated_at must hold text that
   * Instant.parse accepts, or mapping the row throws.
   */
  private static final RowMapper<ReviewModels.Settings> SETTINGS = (rs, row) -> new ReviewModels.Settings(
      rs.getString("owner_id"), rs.getBoolean("enabled"),
      ReviewPolicy.decode(rs.getString("periods")), ReviewPolicy.decode(rs.getString("domains")),
      rs.getInt("history_days"), rs.getInt("daily_limit"), rs.getString("provider_id"),
      rs.getString("model_name"), rs.getString("connection_fingerprint"), rs.getInt("revision"),
      Instant.parse(rs.getString("updated_at")));

  /**
   * Only revoked_at is null-checked, since a grant that was never revoked has no revocation time;
   * created_at is parsed unconditionally.
   */
  private static final RowMapper<ReviewModels.Grant> GRANT = (rs, row) -> new ReviewModels.Grant(
      rs.getString("id"), rs.getString("owner_id"), rs.getString("policy_version"),
      ReviewPolicy.decode(rs.getString("periods")), ReviewPolicy.decode(rs.getString("domains")),
      rs.getInt("history_days"), rs.getInt("daily_limit"), rs.getString("connection_fingerprint"),
      rs.getString("state"), rs.getInt("revision"), Instant.parse(rs.getString("created_at")),
      rs.getString("revoked_at") == null ? null : Instant.parse(rs.getString("revoked_at")));

  private static final RowMapper<ReviewModels.Goal> GOAL = (rs, row) -> new ReviewModels.Goal(
      rs.getString("id"), rs.getString("owner_id"), rs.getString("title"), rs.getString("constraint_text"),
      rs.getString("success_criterion"), rs.getString("state"), rs.getInt("revision"),
      Instant.parse(rs.getString("created_at")), Instant.parse(rs.getString("updated_at")));

  /**
   * When the owner has no stored row, this returns ReviewModels.Settings.defaults for that owner
   * instead of an empty result.
   */
  public ReviewModels.Settings settings(String owner) {
    return jdbc.query("SELECT * FROM review_settings WHERE owner_id=?", SETTINGS, owner)
        .stream().findFirst().orElseGet(() -> ReviewModels.Settings.defaults(owner));
  }

  /**
   * An expectedRevision of 0 selects the insert path, and ON CONFLICT DO NOTHING then yields a
   * count of 0 if the row already exists, so the check below throws rather than overwriting.
   * Otherwise the update matches only the stored expected revision and writes value.revision() as
   * the new one. For example, if the stored revision is 3 and the caller passes 3 with a value at
   * revision 4, one row changes; if another save already moved it to 4, zero rows match and it
   * throws.
   */
  public void saveSettings(ReviewModels.Settings value, int expectedRevision) {
    int count = expectedRevision == 0
        ? jdbc.update("""
            INSERT INTO review_settings(owner_id,enabled,periods,domains,history_days,daily_limit,
                provider_id,model_name,connection_fingerprint,revision,updated_at)
            VALUES(?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(owner_id) DO NOTHING
            """, value.owner(), value.enabled(), ReviewPolicy.encode(value.periods()),
            ReviewPolicy.encode(value.domains()), value.historyDays(), value.dailyLimit(),
            value.providerId(), value.modelName(), value.fingerprint(), value.revision(),
            value.updatedAt().toString())
        : jdbc.update("""
            UPDATE review_settings SET enabled=?,periods=?,domains=?,history_days=?,daily_limit=?,
                provider_id=?,model_name=?,connection_fingerprint=?,revision=?,updated_at=?
            WHERE owner_id=? AND revision=?
            """, value.enabled(), ReviewPolicy.encode(value.periods()), ReviewPolicy.encode(value.domains()),
            value.historyDays(), value.dailyLimit(), value.providerId(), value.modelName(), value.fingerprint(),
            value.revision(), value.updatedAt().toString(), value.owner(), expectedRevision);
    if (count != 1) throw new IllegalArgumentException("复盘配置已变化，请刷新后重试");
  }

  /**
   * Picks the first ACTIVE row with no ORDER BY; insertGrant revokes earlier active grants so that
   * one active grant per owner is expected.
   */
  public Optional<ReviewModels.Grant> activeGrant(String owner) {
    return jdbc.query("SELECT * FROM review_grant WHERE owner_id=? AND state='ACTIVE'", GRANT, owner).stream().findFirst();
  }

  /**
   * Matching on owner as well as id means an id belonging to another owner comes back empty.
   */
  public Optional<ReviewModels.Grant> grant(String owner, String id) {
    return jdbc.query("SELECT * FROM review_grant WHERE owner_id=? AND id=?", GRANT, owner, id).stream().findFirst();
  }

  public void insertGrant(ReviewModels.Grant value) {
    // Revoke any currently active grant before adding the new one
    jdbc.update("UPDATE review_grant SET state='REVOKED',revision=revision+1,revoked_at=? WHERE owner_id=? AND state='ACTIVE'",
        value.createdAt().toString(), value.owner());
    // The new grant keeps the state and revision given by the caller; none are forced here.
    jdbc.update("""
        INSERT INTO review_grant(id,owner_id,policy_version,periods,domains,history_days,daily_limit,
            connection_fingerprint,state,revision,created_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)
        """, value.id(), value.owner(), value.policyVersion(), ReviewPolicy.encode(value.periods()),
        ReviewPolicy.encode(value.domains()), value.historyDays(), value.dailyLimit(), value.fingerprint(),
        value.state(), value.revision(), value.createdAt().toString());
  }

  /**
   * Only an ACTIVE grant at the given revision is changed, and its revision is bumped. A grant
   * revoked from revision 2 moves to 3, so a repeated call with 2 matches nothing and throws.
   */
  public void revoke(String owner, String id, int revision, Instant now) {
    if (jdbc.update("UPDATE review_grant SET state='REVOKED',revision=revision+1,revoked_at=? WHERE owner_id=? AND id=? AND revision=? AND state='ACTIVE'",
        now.toString(), owner, id, revision) != 1)
      throw new IllegalArgumentException("授权不存在或已变化，请刷新后重试");
  }

  public String insertSnapshot(ReviewModels.FactSnapshot value) {
    // Expired snapshots are purged first, with sourceAsOf as the current time, so an expired row
    // with the same period, timezone and fingerprint cannot trigger the conflict below and have
    // its id reused.
    jdbc.update("DELETE FROM review_snapshot WHERE owner_id=? AND julianday(expires_at)<=julianday(?)",
        value.owner(), value.sourceAsOf().toString());
    // The conflict key is owner, period bounds, timezone and fingerprint, so an identical request
    // returns the existing snapshot id instead of failing.
    int inserted = jdbc.update("""
        INSERT INTO review_snapshot(id,owner_id,grant_id,period_from,period_to,timezone,source_as_of,
            metric_version,fingerprint,expires_at) VALUES(?,?,?,?,?,?,?,?,?,?)
        ON CONFLICT(owner_id,period_from,period_to,timezone,fingerprint) DO NOTHING
        """, value.id(), value.owner(), value.grantId(), value.from().toString(), value.to().toString(),
        value.timezone(), value.sourceAsOf().toString(), value.metricVersion(), value.fingerprint(),
        value.expiresAt().toString());
    // An identical snapshot already exists; reuse its id
    if (inserted == 0) return jdbc.queryForObject("""
        SELECT id FROM review_snapshot WHERE owner_id=? AND period_from=? AND period_to=?
            AND timezone=? AND fingerprint=?
        """, String.class, value.owner(), value.from().toString(), value.to().toString(),
        value.timezone(), value.fingerprint());
    // Facts and source statuses are written only when the snapshot row is new, keyed by
    // value.id(); the early return above keeps them from being duplicated under a reused snapshot.
    for (var fact : value.facts())
      jdbc.update("INSERT INTO review_fact(snapshot_id,domain,metric_key,subject_id,currency,unit,value) VALUES(?,?,?,?,?,?,?)",
          value.id(), fact.domain(), fact.metricKey(), fact.subjectId(), fact.currency(), fact.unit(), fact.value());
    for (var source : value.sources())
      jdbc.update("INSERT INTO review_source_status(snapshot_id,domain,state) VALUES(?,?,?)",
          value.id(), source.domain(), source.state());
    return value.id();
  }

  /**
   * Only snapshots whose expires_at is later than now are returned; the child rows are loaded
   * inside the row mapper for the matched snapshot.
   */
  public Optional<ReviewModels.FactSnapshot> snapshot(String owner, String id, Instant now) {
    return jdbc.query("SELECT * FROM review_snapshot WHERE owner_id=? AND id=? AND julianday(expires_at)>julianday(?)",
        (rs, row) -> {
          // The fixed ordering gives callers a stable list of facts, and each value is read as a
          // long.
          List<ReviewModels.Fact> facts = jdbc.query("""
              SELECT domain,metric_key,subject_id,currency,unit,value FROM review_fact
              WHERE snapshot_id=? ORDER BY domain,metric_key,subject_id,currency
              """, (r, n) -> new ReviewModels.Fact(r.getString(1), r.getString(2), r.getString(3),
              r.getString(4), r.getString(5), r.getLong(6)), id);
          List<ReviewModels.SourceStatus> sources = jdbc.query(
              "SELECT domain,state FROM review_source_status WHERE snapshot_id=? ORDER BY domain",
              (r, n) -> new ReviewModels.SourceStatus(r.getString(1), r.getString(2)), id);
          // Owner and id come from the method arguments, which the WHERE clause has already
          // matched against the row.
          return new ReviewModels.FactSnapshot(id, owner, rs.getString("grant_id"),
              LocalDate.parse(rs.getString("period_from")), LocalDate.parse(rs.getString("period_to")),
              rs.getString("timezone"), Instant.parse(rs.getString("source_as_of")),
              rs.getInt("metric_version"), rs.getString("fingerprint"), Instant.parse(rs.getString("expires_at")),
              facts, sources);
        }, owner, id, now.toString()).stream().findFirst();
  }

  /**
   * Newest source_as_of comes first, with id DESC as a tiebreak so equal timestamps keep a stable
   * order; expired snapshots are skipped and limit caps the count.
   */
  public List<ReviewModels.SnapshotHeader> snapshotHeaders(String owner, int limit, Instant now) {
    return jdbc.query("""
        SELECT * FROM review_snapshot WHERE owner_id=? AND julianday(expires_at)>julianday(?)
        ORDER BY julianday(source_as_of) DESC,id DESC LIMIT ?
        """, (rs, row) -> new ReviewModels.SnapshotHeader(rs.getString("id"),
        LocalDate.parse(rs.getString("period_from")), LocalDate.parse(rs.getString("period_to")), rs.getString("timezone"),
        Instant.parse(rs.getString("source_as_of")), rs.getInt("metric_version"), rs.getString("fingerprint"),
        Instant.parse(rs.getString("expires_at"))), owner, now.toString(), limit);
  }

  /**
   * Returns the deleted counts as an array of snapshot rows, then goal rows; only those two tables
   * are touched here, so settings and grants remain.
   */
  public int[] eraseData(String owner) {
    int snapshots = jdbc.update("DELETE FROM review_snapshot WHERE owner_id=?", owner);
    int goals = jdbc.update("DELETE FROM review_goal WHERE owner_id=?", owner);
    return new int[] { snapshots, goals };
  }

  public List<ReviewModels.Goal> goals(String owner) {
    // At most 100 goals are returned, most recently updated first, with ascending id breaking
    // ties.
    return jdbc.query("SELECT * FROM review_goal WHERE owner_id=? ORDER BY julianday(updated_at) DESC,id LIMIT 100", GOAL, owner);
  }

  public int activeGoalCount(String owner) {
    // COUNT(*) always yields one row, so queryForObject has a value to return even when the owner
    // has no goals.
    return jdbc.queryForObject("SELECT COUNT(*) FROM review_goal WHERE owner_id=? AND state='ACTIVE'", Integer.class, owner);
  }

  public Optional<ReviewModels.Goal> goal(String owner, String id) {
    return jdbc.query("SELECT * FROM review_goal WHERE owner_id=? AND id=?", GOAL, owner, id).stream().findFirst();
  }

  /**
   * The create path inserts the goal as given and ignores expectedRevision; the update path
   * applies the same revision match as saveSettings and throws when no row matches.
   */
  public void saveGoal(ReviewModels.Goal value, int expectedRevision, boolean create) {
    if (create) jdbc.update("""
        INSERT INTO review_goal(id,owner_id,title,constraint_text,success_criterion,
            state,revision,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?)
        """, value.id(), value.owner(), value.title(), value.constraintText(), value.successCriterion(),
        value.state(), value.revision(), value.createdAt().toString(), value.updatedAt().toString());
    else if (jdbc.update("""
        UPDATE review_goal SET title=?,constraint_text=?,success_criterion=?,state=?,revision=?,updated_at=?
        WHERE owner_id=? AND id=? AND revision=?
        """, value.title(), value.constraintText(), value.successCriterion(), value.state(), value.revision(),
        value.updatedAt().toString(), value.owner(), value.id(), expectedRevision) != 1)
      throw new IllegalArgumentException("目标已变化，请刷新后重试");
  }
}
