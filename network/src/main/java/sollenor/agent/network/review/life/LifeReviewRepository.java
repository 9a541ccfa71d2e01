/*
 * Persists the life-review feature's data through Spring's JdbcTemplate: settings, grant
 * snapshots, generated reviews, daily call budgets, deliveries, outreach candidates, habits,
 * replies, nudges, signal states and archives. Records such as Settings and Content are stored as
 * JSON via the ObjectMapper, while other rows map column by column. Most state changes are
 * compare-and-set updates keyed on a revision or state column, so a stale caller gets false or an
 * IllegalArgumentException instead of overwriting newer data. The IMAP password is read and
 * written through LifeMailCredentials next to the settings row. recover() settles work left in
 * flight, and reset() archives sent text before deleting an owner's rows.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.network.review.service.ReviewPolicy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok builds the constructor from the three final fields, so Spring injects all of them.
 */
@Repository
@RequiredArgsConstructor
public class LifeReviewRepository {
    private final JdbcTemplate jdbc;
    private final ObjectMapper mapper;
    /**
     * Mail password store: settings() merges its value into what it returns, while settings(next,
     * expected), migrateMailSecrets and reset write through it.
     */
    private final LifeMailCredentials mailCredentials;

    public LifeReviewModels.Settings settings(String owner) {
        // Only the first matching row is used; an owner with no row gets Settings.defaults(owner)
        // rather than an empty result.
        var stored = jdbc.query("SELECT settings_json FROM life_review_settings WHERE owner_id=?", (r, n) -> read(r.getString(1), LifeReviewModels.Settings.class), owner).stream().findFirst().orElse(LifeReviewModels.Settings.defaults(owner));
        // The password returned always comes from the credential store, replacing whatever the
        // stored JSON held.
        return stored.withImapPassword(mailCredentials.read(stored));
    }

    /**
     * Optimistic write: expected 0 means "create", and any other value must equal the stored
     * revision. For example, a caller holding revision 3 while the row is at 4 updates nothing and
     * gets the exception.
     */
    public void settings(LifeReviewModels.Settings next, int expected) {
        int rows = expected == 0
                ? jdbc.update("INSERT INTO life_review_settings(owner_id,revision,enabled,grant_id,settings_json) VALUES(?,?,?,?,?) ON CONFLICT DO NOTHING", next.owner(), next.revision(), next.enabled(), next.grantId(), json(next))
                : 0;
        // Runs only for existing rows; with expected 0 a pre-existing row makes the insert do
        // nothing, leaving rows at 0.
        if (expected != 0) {
            rows = jdbc.update("UPDATE life_review_settings SET revision=?,enabled=?,grant_id=?,settings_json=? WHERE owner_id=? AND revision=?", next.revision(), next.enabled(), next.grantId(), json(next), next.owner(), expected);
        }
        // One check covers both paths: a conflicting insert and a revision mismatch both leave
        // rows at 0.
        if (rows != 1) {
            throw new IllegalArgumentException("生活复盘设置已变化，请刷新");
        }
        // Reached only after the row write succeeded, so a rejected stale write never touches the
        // stored password.
        mailCredentials.save(next);
    }

    /**
     * Runs over every settings row: it fills in the SERVER signal fingerprint where it is still
     * empty, copies non-blank passwords into the credential store and rewrites that JSON, then
     * removes the imapPassword key from grant snapshots.
     */
    public void migrateMailSecrets() {
        for (LifeReviewModels.Settings settings : jdbc.query("SELECT settings_json FROM life_review_settings", (r, n) -> read(r.getString(1), LifeReviewModels.Settings.class))) {
            // Placed before the blank-password skip so rows without a password still get their
            // fingerprint; the fingerprint covers the probe URL and name joined by a newline.
            jdbc.update("UPDATE life_signal_state SET source_fingerprint=? WHERE owner_id=? AND signal_key='SERVER' AND source_fingerprint=''", ReviewPolicy.fingerprint(settings.serverProbeUrl() + "\n" + settings.serverProbeName()), settings.owner());
            if (settings.imapPassword().isBlank()) {
                continue;
            }
            mailCredentials.save(settings);
            // Guarded by the revision just read, so a row changed in the meantime is left as is
            // and nothing is reported.
            jdbc.update("UPDATE life_review_settings SET settings_json=? WHERE owner_id=? AND revision=?", json(settings), settings.owner(), settings.revision());
        }
        // json_type is NULL when the key is absent, so only snapshots that still hold the key are
        // rewritten.
        jdbc.update("UPDATE life_review_grant SET settings_json=json_remove(settings_json,'$.imapPassword') WHERE json_type(settings_json,'$.imapPassword') IS NOT NULL");
    }

    /**
     * Earlier open grants are closed with this grant's authorizedAt as their revoke time before
     * the new snapshot is inserted with a NULL revoked_at. The positional VALUES list depends on
     * the table's column order.
     */
    public void grant(LifeReviewModels.Settings s) {
        revokeGrants(s.owner(), s.authorizedAt());
        jdbc.update("INSERT INTO life_review_grant VALUES(?,?,?,?,NULL)", s.grantId(), s.owner(), json(s), s.authorizedAt().toString());
    }

    public void revokeGrants(String owner, Instant now) {
        jdbc.update("UPDATE life_review_grant SET revoked_at=? WHERE owner_id=? AND revoked_at IS NULL", now.toString(), owner);
    }

    /**
     * The query does not filter on revoked_at, so the snapshot of a revoked grant is still
     * returned.
     */
    public Optional<LifeReviewModels.Settings> grantSettings(String owner, String grantId) {
        return jdbc.query("SELECT settings_json FROM life_review_grant WHERE owner_id=? AND id=?", (r, n) -> read(r.getString(1), LifeReviewModels.Settings.class), owner, grantId).stream().findFirst();
    }

    public List<LifeReviewModels.Settings> enabled() {
        // Only enabled owners with a non-empty grant id are returned, at most 20 per call and in
        // no stated order.
        return jdbc.query("SELECT settings_json FROM life_review_settings WHERE enabled=1 AND grant_id<>'' LIMIT 20", (r, n) -> read(r.getString(1), LifeReviewModels.Settings.class));
    }

    public Optional<LifeReviewModels.Content> content(String owner, String id) {
        return jdbc.query("SELECT content_json FROM life_review_content WHERE owner_id=? AND id=?", (r, n) -> read(r.getString(1), LifeReviewModels.Content.class), owner, id).stream().findFirst();
    }

    public Optional<LifeReviewModels.Content> latest(String owner, LocalDate day) {
        // Highest version for that day; empty when the day has no content.
        return jdbc.query("SELECT content_json FROM life_review_content WHERE owner_id=? AND review_day=? ORDER BY version DESC LIMIT 1", (r, n) -> read(r.getString(1), LifeReviewModels.Content.class), owner, day.toString()).stream().findFirst();
    }

    public List<LifeReviewModels.Content> history(String owner) {
        // The newest 30 reviews: by day, then version, then creation time.
        return jdbc.query("SELECT content_json FROM life_review_content WHERE owner_id=? ORDER BY review_day DESC,version DESC,created_at DESC LIMIT 30", (r, n) -> read(r.getString(1), LifeReviewModels.Content.class), owner);
    }

    public void insert(LifeReviewModels.Content value) {
        // Twelve positional values whose order must match the life_review_content columns; day and
        // instants are stored as ISO strings.
        jdbc.update("INSERT INTO life_review_content VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", value.id(), value.owner(), value.day().toString(), value.version(), value.grantId(), value.settingsRevision(), value.state(), value.sourceAsOf().toString(), value.availableAt().toString(), value.createdAt().toString(), value.generation(), json(value));
    }

    /**
     * Compare-and-set on state: returns false when another worker has already moved the row away
     * from expected.
     */
    public boolean finish(LifeReviewModels.Content value, String expected) {
        return jdbc.update("UPDATE life_review_content SET state=?,content_json=? WHERE id=? AND owner_id=? AND state=?", value.state(), json(value), value.id(), value.owner(), expected) == 1;
    }

    public List<LifeReviewModels.Content> pending() {
        // The five oldest PENDING reviews, so queued work is handled first-in first-out in small
        // batches.
        return jdbc.query("SELECT content_json FROM life_review_content WHERE state='PENDING' ORDER BY created_at LIMIT 5", (r, n) -> read(r.getString(1), LifeReviewModels.Content.class));
    }

    /**
     * Settles work cut off mid-run. Content still RUNNING becomes UNKNOWN with a note that it was
     * not retried, guarded on RUNNING so a concurrent finish wins. Deliveries and nudges stuck in
     * SENDING become UNKNOWN rather than being resent, since whether they went out cannot be told.
     */
    public void recover() {
        var running = jdbc.query("SELECT content_json FROM life_review_content WHERE state='RUNNING'", (r, n) -> read(r.getString(1), LifeReviewModels.Content.class));
        running.forEach(c -> finish(c.finish("UNKNOWN", null, "生成中断，未自动重试"), "RUNNING"));
        jdbc.update("UPDATE life_review_delivery SET state='UNKNOWN' WHERE state='SENDING'");
        jdbc.update("UPDATE life_nudge SET state='UNKNOWN' WHERE state='SENDING'");
    }

    /**
     * One atomic upsert per call: the first call of a day inserts calls=1 and succeeds. Later
     * calls increment only while calls<limit, or while calls<20 and the day's READY count is below
     * readyCap; otherwise 0 rows change and false is returned.
     */
    public boolean reserve(String owner, LocalDate day, int limit) {
        // 超出每日额度后，只要当天成品数未达上限，仍允许最多 20 次调用。
        int readyCap = limit <= 1 ? 1 : Math.max(limit, 8);
        return jdbc.update("""
                INSERT INTO life_review_budget VALUES(?,?,1)
                ON CONFLICT(owner_id,usage_day) DO UPDATE SET calls=calls+1
                WHERE calls<? OR (
                    calls < 20 AND (
                        SELECT COUNT(*) FROM life_review_content
                        WHERE owner_id=? AND review_day=? AND state='READY'
                    ) < ?
                )
                """, owner, day.toString(), limit, owner, day.toString(), readyCap) == 1;
    }

    public List<LifeReviewModels.Delivery> deliveries(String owner, String contentId) {
        // updated_at must hold an ISO-8601 instant or Instant.parse throws.
        return jdbc.query("SELECT * FROM life_review_delivery WHERE owner_id=? AND content_id=?", (r, n) -> new LifeReviewModels.Delivery(r.getString("id"), owner, contentId, r.getString("channel"), r.getString("state"), r.getString("target_fingerprint"), r.getString("message_id"), r.getInt("attempts"), Instant.parse(r.getString("updated_at"))), owner, contentId);
    }

    public void delivery(LifeReviewModels.Delivery d) {
        // At most one delivery per content and channel; a repeat insert is silently ignored, so
        // the first row's state wins.
        jdbc.update("INSERT INTO life_review_delivery VALUES(?,?,?,?,?,?,?,?,?) ON CONFLICT(content_id,channel) DO NOTHING", d.id(), d.owner(), d.contentId(), d.channel(), d.state(), d.targetFingerprint(), d.messageId(), d.attempts(), d.updatedAt().toString());
    }

    public boolean deliveryState(String id, String expected, String state, String messageId, Instant now) {
        // Compare-and-set on state; attempts rises only on a move into SENDING. Example: PENDING
        // to SENDING takes attempts 0 to 1, and SENDING to SENT keeps it at 1.
        return jdbc.update("UPDATE life_review_delivery SET state=?,message_id=?,attempts=attempts+CASE WHEN ?='SENDING' THEN 1 ELSE 0 END,updated_at=? WHERE id=? AND state=?", state, messageId, state, now.toString(), id, expected) == 1;
    }

    /**
     * Upsert keyed by owner, topic and novelty. An existing row is refreshed only while it is
     * PENDING and the new content's version is at least the old one's, and its state, creation
     * time and feedback are kept. If either content id has no content row, the comparison is NULL
     * and nothing changes.
     */
    public void candidate(LifeReviewModels.Candidate c) {
        jdbc.update("""
                INSERT INTO life_outreach_candidate(id,owner_id,topic,novelty,source_id,content_id,state,due_at,expires_at,created_at,sent_at,feedback,event_kind) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(owner_id,topic,novelty) DO UPDATE SET content_id=excluded.content_id,
                source_id=excluded.source_id,due_at=excluded.due_at,expires_at=excluded.expires_at
                WHERE life_outreach_candidate.state='PENDING'
                  AND (SELECT version FROM life_review_content WHERE id=excluded.content_id)
                    >= (SELECT version FROM life_review_content WHERE id=life_outreach_candidate.content_id)
                """, c.id(), c.owner(), c.topic(), c.novelty(), c.sourceId(), c.contentId(), c.state(), c.dueAt().toString(), c.expiresAt().toString(), c.createdAt().toString(), c.sentAt() == null ? null : c.sentAt().toString(), c.feedback(), c.eventKind());
    }

    public void expire(String owner, Instant now) {
        // julianday compares moments rather than strings, so differently formatted ISO timestamps
        // still order correctly; a candidate expiring exactly at now is expired.
        jdbc.update("UPDATE life_outreach_candidate SET state='EXPIRED' WHERE owner_id=? AND state='PENDING' AND julianday(expires_at)<=julianday(?)", owner, now.toString());
    }

    public int pendingCount(String owner) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM life_outreach_candidate WHERE owner_id=? AND state='PENDING'", Integer.class, owner);
    }

    /**
     * Counts rows in any state, so an expired or cancelled candidate still blocks the same topic
     * and novelty.
     */
    public boolean candidateExists(String owner, String topic, String novelty) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM life_outreach_candidate WHERE owner_id=? AND topic=? AND novelty=?", Integer.class, owner, topic, novelty) > 0;
    }

    /**
     * The later of the last sent candidate and the last sent IDLE_CHECKIN nudge; other nudge kinds
     * are ignored.
     */
    public Optional<Instant> lastPresentation(String owner) {
        Optional<Instant> candidateSent = Optional.ofNullable(jdbc.queryForObject("SELECT MAX(sent_at) FROM life_outreach_candidate WHERE owner_id=?", String.class, owner)).map(Instant::parse);
        Optional<Instant> nudgeSent = Optional.ofNullable(jdbc.queryForObject("SELECT MAX(sent_at) FROM life_nudge WHERE owner_id=? AND kind='IDLE_CHECKIN'", String.class, owner)).map(Instant::parse);
        // MAX over no rows yields NULL, giving an empty Optional, so either side may be missing.
        if (candidateSent.isEmpty()) return nudgeSent;
        if (nudgeSent.isEmpty()) return candidateSent;
        // Ties go to the nudge time, which is the same instant.
        return candidateSent.get().isAfter(nudgeSent.get()) ? candidateSent : nudgeSent;
    }

    public List<LifeReviewModels.Candidate> candidates(String owner) {
        // The newest 100 candidates; a NULL sent_at stays null instead of being parsed.
        return jdbc.query("SELECT * FROM life_outreach_candidate WHERE owner_id=? ORDER BY created_at DESC LIMIT 100", (r, n) -> new LifeReviewModels.Candidate(r.getString("id"), owner, r.getString("topic"), r.getString("novelty"), r.getString("source_id"), r.getString("content_id"), r.getString("state"), Instant.parse(r.getString("due_at")), Instant.parse(r.getString("expires_at")), Instant.parse(r.getString("created_at")), r.getString("sent_at") == null ? null : Instant.parse(r.getString("sent_at")), r.getString("feedback"), r.getString("event_kind")), owner);
    }

    /**
     * Compare-and-set on state; a null sentAt clears the column.
     */
    public boolean candidateState(String owner, String id, String expected, String state, Instant sentAt, String feedback) {
        return jdbc.update("UPDATE life_outreach_candidate SET state=?,sent_at=?,feedback=? WHERE owner_id=? AND id=? AND state=?", state, sentAt == null ? null : sentAt.toString(), feedback, owner, id, expected) == 1;
    }

    /**
     * The candidate's own state serves as the expected value, so feedback on a stale copy throws
     * instead of overwriting.
     */
    public void feedback(String owner, LifeReviewModels.Candidate c, String nextState, String feedback, Instant now) {
        if (jdbc.update("UPDATE life_outreach_candidate SET state=?,feedback=?,feedback_at=? WHERE owner_id=? AND id=? AND state=?", nextState, feedback, now.toString(), owner, c.id(), c.state()) != 1) {
            throw new IllegalArgumentException("主动候选已变化，请刷新");
        }
    }

    /**
     * Candidates with non-empty feedback given within from..cutoff inclusive, newest ten, each
     * wrapped as USER_FEEDBACK material whose id is prefixed "feedback-".
     */
    public List<LifeReviewModels.Material> feedbackMaterials(String owner, Instant from, Instant cutoff) {
        return jdbc.query("""
                SELECT id,topic,feedback,feedback_at FROM life_outreach_candidate
                WHERE owner_id=? AND feedback<>'' AND julianday(feedback_at)>=julianday(?) AND julianday(feedback_at)<=julianday(?)
                ORDER BY feedback_at DESC LIMIT 10
                """, (r, n) -> new LifeReviewModels.Material("feedback-" + r.getString("id"), "USER_FEEDBACK", r.getString("id"), r.getString("feedback_at"), "用户对主动主题 " + r.getString("topic") + " 的明确反馈：" + r.getString("feedback"), false), owner, from.toString(), cutoff.toString());
    }

    /**
     * Only the 'review' topic row is read; absence gives an empty Optional.
     */
    public Optional<LifeReviewModels.Habit> habit(String owner) {
        return jdbc.query("SELECT * FROM life_habit_candidate WHERE owner_id=? AND topic='review'", (r, n) -> new LifeReviewModels.Habit(owner, "review", r.getInt("revision"), r.getInt("available_hour"), r.getString("source"), r.getString("uncertainty"), Instant.parse(r.getString("observed_at")), Instant.parse(r.getString("expires_at")), r.getBoolean("active")), owner).stream().findFirst();
    }

    /**
     * Same revision rule as settings: 0 creates, any other value must match the stored revision,
     * and any miss throws.
     */
    public void habit(LifeReviewModels.Habit h, int expected) {
        int rows = expected == 0
                ? jdbc.update("INSERT INTO life_habit_candidate VALUES(?,?,?,?,?,?,?,?,?) ON CONFLICT DO NOTHING", h.owner(), h.topic(), h.revision(), h.availableHour(), h.source(), h.uncertainty(), h.observedAt().toString(), h.expiresAt().toString(), h.active())
                : jdbc.update("UPDATE life_habit_candidate SET revision=?,available_hour=?,source=?,uncertainty=?,observed_at=?,expires_at=?,active=? WHERE owner_id=? AND topic='review' AND revision=?", h.revision(), h.availableHour(), h.source(), h.uncertainty(), h.observedAt().toString(), h.expiresAt().toString(), h.active(), h.owner(), expected);
        if (rows != 1) throw new IllegalArgumentException("作息候选已变化，请刷新");
    }

    /**
     * Idempotent on id. A new id returns true; resending the same id with identical owner, content
     * and text returns false without error; the same id with any other field different throws.
     */
    public boolean reply(String owner, String id, String contentId, String text, Instant now) {
        int inserted = jdbc.update("INSERT INTO life_review_reply VALUES(?,?,?,?,?) ON CONFLICT(id) DO NOTHING", id, owner, contentId, text, now.toString());
        if (inserted == 0) {
            int matched = jdbc.queryForObject("SELECT COUNT(*) FROM life_review_reply WHERE id=? AND owner_id=? AND content_id=? AND text=?", Integer.class, id, owner, contentId, text);
            if (matched != 1) throw new IllegalArgumentException("补充请求标识已被其他内容使用");
        }
        return inserted == 1;
    }

    /**
     * The three latest replies on content for that day and grant, wrapped as SUPPLEMENT material
     * with ids prefixed "reply-".
     */
    public List<LifeReviewModels.Material> replies(String owner, LocalDate day, String grantId) {
        return jdbc.query("""
                SELECT r.* FROM life_review_reply r JOIN life_review_content c ON c.id=r.content_id
                WHERE r.owner_id=? AND c.review_day=? AND c.grant_id=? ORDER BY r.created_at DESC LIMIT 3
                """, (r, n) -> new LifeReviewModels.Material("reply-" + r.getString("id"), "SUPPLEMENT", r.getString("content_id"), r.getString("created_at"), r.getString("text"), false), owner, day.toString(), grantId);
    }

    public List<String> archives(String owner) {
        // Frozen text of the 30 most recently archived items.
        return jdbc.query("SELECT frozen_text FROM life_review_archive WHERE owner_id=? ORDER BY archived_at DESC LIMIT 30", (r, n) -> r.getString(1), owner);
    }

    /**
     * Deduplicated by owner, kind and dedup key; a repeat is ignored, and feedback_at always
     * starts NULL.
     */
    public void nudge(LifeReviewModels.Nudge n) {
        jdbc.update("""
                INSERT INTO life_nudge(id,owner_id,kind,dedup_key,text,state,target_fingerprint,message_id,created_at,sent_at,feedback,feedback_at)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,NULL) ON CONFLICT(owner_id,kind,dedup_key) DO NOTHING
                """, n.id(), n.owner(), n.kind(), n.dedupKey(), n.text(), n.state(), n.targetFingerprint(), n.messageId(), n.createdAt().toString(), n.sentAt() == null ? null : n.sentAt().toString(), n.feedback());
    }

    public Optional<LifeReviewModels.Nudge> findNudge(String owner, String kind, String dedupKey) {
        return jdbc.query("SELECT * FROM life_nudge WHERE owner_id=? AND kind=? AND dedup_key=?", (r, idx) -> mapNudge(owner, r), owner, kind, dedupKey).stream().findFirst();
    }

    public List<LifeReviewModels.Nudge> nudges(String owner) {
        return jdbc.query("SELECT * FROM life_nudge WHERE owner_id=? ORDER BY created_at DESC LIMIT 30", (r, idx) -> mapNudge(owner, r), owner);
    }

    /**
     * Compare-and-set on state; a null sentAt clears the column.
     */
    public boolean nudgeState(String id, String expected, String state, String messageId, Instant sentAt) {
        return jdbc.update("UPDATE life_nudge SET state=?,message_id=?,sent_at=? WHERE id=? AND state=?", state, messageId, sentAt == null ? null : sentAt.toString(), id, expected) == 1;
    }

    /**
     * No state guard: feedback may be set in any state, and it throws only when no nudge matches
     * owner and id.
     */
    public void nudgeFeedback(String owner, String id, String feedback, Instant now) {
        if (jdbc.update("UPDATE life_nudge SET feedback=?,feedback_at=? WHERE owner_id=? AND id=?", feedback, now.toString(), owner, id) != 1) {
            throw new IllegalArgumentException("主动问候记录不存在");
        }
    }

    public Optional<LifeReviewModels.SignalState> signalState(String owner, String signalKey) {
        return jdbc.query("SELECT * FROM life_signal_state WHERE owner_id=? AND signal_key=?", (r, idx) -> new LifeReviewModels.SignalState(owner, signalKey, r.getString("baseline_value"), r.getString("active_event_key"), Instant.parse(r.getString("observed_at")), r.getString("source_fingerprint")), owner, signalKey).stream().findFirst();
    }

    /**
     * INSERT ... SELECT from the settings row writes only while that row still has the expected
     * revision and grant id and is enabled; otherwise zero rows are written, with no error and no
     * return value to signal it.
     */
    public void saveSignalState(LifeReviewModels.Settings expected, LifeReviewModels.SignalState state) {
        jdbc.update("""
                INSERT INTO life_signal_state(owner_id,signal_key,baseline_value,active_event_key,observed_at,source_fingerprint)
                SELECT ?,?,?,?,?,? FROM life_review_settings WHERE owner_id=? AND revision=? AND grant_id=? AND enabled=1
                ON CONFLICT(owner_id,signal_key) DO UPDATE SET
                    baseline_value=excluded.baseline_value,
                    active_event_key=excluded.active_event_key,
                    observed_at=excluded.observed_at,source_fingerprint=excluded.source_fingerprint
                """, state.owner(), state.signalKey(), state.baselineValue(), state.activeEventKey(), state.observedAt().toString(), state.sourceFingerprint(), expected.owner(), expected.revision(), expected.grantId());
    }

    /**
     * Latest of three user actions: a reply, candidate feedback or nudge feedback. Null or blank
     * maxima are dropped, and none at all gives an empty Optional.
     */
    public Optional<Instant> latestUserActivity(String owner) {
        List<String> raw = new ArrayList<>();
        raw.add(jdbc.queryForObject("SELECT MAX(created_at) FROM life_review_reply WHERE owner_id=?", String.class, owner));
        raw.add(jdbc.queryForObject("SELECT MAX(feedback_at) FROM life_outreach_candidate WHERE owner_id=? AND feedback_at IS NOT NULL AND feedback_at<>''", String.class, owner));
        raw.add(jdbc.queryForObject("SELECT MAX(feedback_at) FROM life_nudge WHERE owner_id=? AND feedback_at IS NOT NULL AND feedback_at<>''", String.class, owner));
        return raw.stream().filter(Objects::nonNull).filter(s -> !s.isBlank()).map(Instant::parse)
                .max(Comparator.naturalOrder());
    }

    /**
     * Shared by findNudge, nudges and reset; sent_at may be NULL and then stays null.
     */
    private LifeReviewModels.Nudge mapNudge(String owner, ResultSet r) throws SQLException {
        return new LifeReviewModels.Nudge(r.getString("id"), owner, r.getString("kind"), r.getString("dedup_key"), r.getString("text"), r.getString("state"), r.getString("target_fingerprint"), r.getString("message_id"), Instant.parse(r.getString("created_at")), r.getString("sent_at") == null ? null : Instant.parse(r.getString("sent_at")), r.getString("feedback"));
    }

    /**
     * Only PENDING candidates and nudges are cancelled; sent or already settled rows keep their
     * state.
     */
    public void cancel(String owner) {
        jdbc.update("UPDATE life_outreach_candidate SET state='CANCELLED' WHERE owner_id=? AND state='PENDING'", owner);
        jdbc.update("UPDATE life_nudge SET state='CANCELLED' WHERE owner_id=? AND state='PENDING'", owner);
    }

    /**
     * The credential store is overwritten with defaults and grants are revoked first. Text from
     * reviews with any delivery in SENT, UNKNOWN or SENDING, and from nudges in those states, is
     * archived before the deletes, because the delivery rows it checks are deleted later. Archive,
     * grant and budget rows are left in place.
     */
    public void reset(String owner) {
        mailCredentials.save(LifeReviewModels.Settings.defaults(owner));
        revokeGrants(owner, Instant.now());
        for (LifeReviewModels.Content c : jdbc.query("SELECT content_json FROM life_review_content WHERE owner_id=?", (r, n) -> read(r.getString(1), LifeReviewModels.Content.class), owner)) {
            if (deliveries(owner, c.id()).stream().anyMatch(d -> d.state().equals("SENT") || d.state().equals("UNKNOWN") || d.state().equals("SENDING"))) {
                // ON CONFLICT DO NOTHING keeps the first archived text if the same id is archived
                // again.
                jdbc.update("INSERT INTO life_review_archive VALUES(?,?,?,?) ON CONFLICT DO NOTHING", c.id(), owner, LifeDeliveryService.render(c), Instant.now().toString());
            }
        }
        for (LifeReviewModels.Nudge n : jdbc.query("SELECT * FROM life_nudge WHERE owner_id=?", (r, idx) -> mapNudge(owner, r), owner)) {
            if (Set.of("SENT", "UNKNOWN", "SENDING").contains(n.state())) jdbc.update("INSERT INTO life_review_archive VALUES(?,?,?,?) ON CONFLICT DO NOTHING", n.id(), owner, n.text(), Instant.now().toString());
        }
        jdbc.update("DELETE FROM life_review_reply WHERE owner_id=?", owner);
        jdbc.update("DELETE FROM life_outreach_candidate WHERE owner_id=?", owner);
        jdbc.update("DELETE FROM life_nudge WHERE owner_id=?", owner);
        jdbc.update("DELETE FROM life_signal_state WHERE owner_id=?", owner);
        jdbc.update("DELETE FROM life_habit_candidate WHERE owner_id=?", owner);
        jdbc.update("DELETE FROM life_review_delivery WHERE owner_id=?", owner);
        jdbc.update("DELETE FROM life_review_content WHERE owner_id=?", owner);
        jdbc.update("DELETE FROM life_review_settings WHERE owner_id=?", owner);
    }

    private String json(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException("生活复盘持久化失败");
        }
    }

    private <T> T read(String value, Class<T> type) {
        try {
            return mapper.readValue(value, type);
        } catch (Exception e) {
            throw new IllegalStateException("生活复盘记录不可读取");
        }
    }
}
