/*
 * Reads and writes the review tables through JdbcTemplate, using SQLite features such as julianday
 * and INSERT OR IGNORE. A job goes from PENDING to RUNNING through claim or claimValid, and leaves
 * RUNNING through finish; skip can also end it as SKIPPED from either state. Each transition is a
 * conditional UPDATE, and the row count tells the caller whether it won. A per-owner daily budget
 * row caps attempts, jobs store evidence, proposed actions and candidate observations, and the
 * recall queries read a few of these back. Deliveries wait until freeze records their final text
 * once, and resetPersonalization removes the owner's review data.
 */
package sollenor.agent.network.review.repository;

import sollenor.agent.network.review.model.ReviewModels;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository @RequiredArgsConstructor
public class ReviewCoachRepository {
    private final JdbcTemplate jdbc;
    /**
     * Dates and instants are stored as ISO text and parsed back, finished_at may be null, and
     * preview is an integer column read as boolean.
     */
    private static final RowMapper<ReviewModels.Job> JOB=(rs,i)->new ReviewModels.Job(rs.getString("id"),rs.getString("owner_id"),rs.getString("period"),LocalDate.parse(rs.getString("period_from")),LocalDate.parse(rs.getString("period_to")),rs.getString("timezone"),rs.getString("grant_id"),rs.getInt("grant_revision"),rs.getInt("settings_revision"),rs.getString("connection_fingerprint"),rs.getString("goals_fingerprint"),rs.getString("state"),rs.getBoolean("preview"),Instant.parse(rs.getString("created_at")),Instant.parse(rs.getString("deadline")),rs.getString("finished_at")==null?null:Instant.parse(rs.getString("finished_at")),rs.getString("result_json"),rs.getString("message"),rs.getInt("revision"));

    /**
     * Matches on owner, period window, timezone, grant, settings revision, goals fingerprint and
     * preview, but not on grant revision or connection fingerprint. preview is bound as 1 or 0 to
     * fit the integer column. Only the first row is returned, in whatever order the database
     * gives.
     */
    public Optional<ReviewModels.Job> existing(String owner,String period,LocalDate from,LocalDate to,String timezone,String grantId,int settingsRevision,String goalsFingerprint,boolean preview){
        return jdbc.query("SELECT * FROM review_job WHERE owner_id=? AND period=? AND period_from=? AND period_to=? AND timezone=?\n  AND grant_id=? AND settings_revision=? AND goals_fingerprint=? AND preview=?\n",JOB,owner,period,from.toString(),to.toString(),timezone,grantId,settingsRevision,goalsFingerprint,preview?1:0).stream().findFirst();
    }

    /**
     * The insert creates the owner's row for the day if it is missing, at zero attempts, and
     * leaves an existing row alone. The update then increments only while attempts is below limit,
     * so the check and the increment form one statement and the count never passes limit. With
     * limit 3, calls find attempts at 0, 1 and 2 and return true; the fourth finds 3, changes no
     * row and returns false.
     */
    public boolean reserveBudget(String owner,String day,int limit){
        jdbc.update("INSERT INTO review_daily_budget(owner_id,budget_day,attempts) VALUES(?,?,0) ON CONFLICT(owner_id,budget_day) DO NOTHING",owner,day);
        return jdbc.update("UPDATE review_daily_budget SET attempts=attempts+1 WHERE owner_id=? AND budget_day=? AND attempts<?",owner,day,limit)==1;
    }

    public void insert(ReviewModels.Job job){
        // expires_at is fixed at 180 days after createdAt, and pending() offers the job only until
        // then. revision, finished_at, result_json and message are not written here.
        jdbc.update("INSERT INTO review_job(id,owner_id,period,period_from,period_to,timezone,grant_id,grant_revision,\n  settings_revision,connection_fingerprint,goals_fingerprint,state,preview,created_at,deadline,expires_at)\nVALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n",job.id(),job.owner(),job.period(),job.from().toString(),job.to().toString(),job.timezone(),job.grantId(),job.grantRevision(),job.settingsRevision(),job.fingerprint(),job.goalsFingerprint(),job.state(),job.preview()?1:0,job.createdAt().toString(),job.deadline().toString(),job.createdAt().plus(java.time.Duration.ofDays(180)).toString());
    }

    /**
     * Returns true only for the caller whose update moved the job from PENDING to RUNNING, stamped
     * with the current clock. Unlike claimValid, it ignores the deadline and leaves revision
     * unchanged.
     */
    public boolean claim(String id){return jdbc.update("UPDATE review_job SET state='RUNNING',submitted_at=? WHERE id=? AND state='PENDING'",Instant.now().toString(),id)==1;}

    /**
     * Claims only while the deadline is later than now, comparing through julianday so both sides
     * are read as times rather than text, and bumps revision. If the deadline has passed, the job
     * stays PENDING and this returns false.
     */
    public boolean claimValid(String id,Instant now){
        return jdbc.update("UPDATE review_job SET state='RUNNING',submitted_at=?,revision=revision+1 WHERE id=? AND state='PENDING' AND julianday(deadline)>julianday(?)",now.toString(),id,now.toString())==1;
    }
    /**
     * Scoped by owner, so an id that belongs to another owner gives empty; findById has no such
     * scope.
     */
    public Optional<ReviewModels.Job> find(String owner,String id){return jdbc.query("SELECT * FROM review_job WHERE owner_id=? AND id=?",JOB,owner,id).stream().findFirst();}

    public Optional<ReviewModels.Job> findById(String id){return jdbc.query("SELECT * FROM review_job WHERE id=?",JOB,id).stream().findFirst();}

    /**
     * Newest first, with id breaking ties on equal created_at text.
     */
    public List<ReviewModels.Job> history(String owner,int limit){return jdbc.query("SELECT * FROM review_job WHERE owner_id=? ORDER BY created_at DESC,id DESC LIMIT ?",JOB,owner,limit);}

    /**
     * At most 20 unexpired PENDING jobs, oldest first; only claimValid checks the deadline.
     */
    public List<ReviewModels.Job> pending(){return jdbc.query("SELECT * FROM review_job WHERE state='PENDING' AND julianday(expires_at)>julianday(?) ORDER BY created_at LIMIT 20",JOB,Instant.now().toString());}

    /**
     * Only a RUNNING job can be finished, so a repeated finish, or a finish after skip, returns
     * false.
     */
    public boolean finish(String id,String state,String result,String message,Instant now){return jdbc.update("UPDATE review_job SET state=?,result_json=?,message=?,finished_at=?,revision=revision+1 WHERE id=? AND state='RUNNING'",state,result,message,now.toString(),id)==1;}

    /**
     * Ends a PENDING or RUNNING job as SKIPPED and leaves finished jobs alone; revision is not
     * bumped and the outcome is not returned.
     */
    public void skip(String id,String message){jdbc.update("UPDATE review_job SET state='SKIPPED',message=?,finished_at=? WHERE id=? AND state IN ('PENDING','RUNNING')",message,Instant.now().toString(),id);}

    public void evidence(String jobId,ReviewModels.Evidence evidence){jdbc.update("INSERT INTO review_evidence(job_id,evidence_id,snapshot_id,domain,metric_key,subject_id,currency,unit,value) VALUES(?,?,?,?,?,?,?,?,?)",jobId,evidence.id(),evidence.snapshotId(),evidence.domain(),evidence.metricKey(),evidence.subjectId(),evidence.currency(),evidence.unit(),evidence.value());}

    /**
     * A new action starts as PROPOSED at revision 1, with empty feedback and equal created and
     * updated times, and a null check date or cooldown is stored as NULL. The cooldown controls
     * when recallActions may return the proposal again.
     */
    public void action(String jobId,Instant now,String id,String owner,String topic,String goal,String title,String rationale,String criterion,String method,LocalDate check,Instant cooldown){
        jdbc.update("INSERT INTO review_action(id,owner_id,job_id,topic_key,goal_id,title,rationale,criterion,method_id,state,\n  revision,check_on,feedback,created_at,updated_at,cooldown_until)\nVALUES(?,?,?,?,?,?,?,?,?,'PROPOSED',1,?, '',?,?,?)\n",id,owner,jobId,topic,goal,title,rationale,criterion,method,check==null?null:check.toString(),now.toString(),now.toString(),cooldown==null?null:cooldown.toString());
    }
    /**
     * Observations start as CANDIDATE at revision 1, with an empty correction, and expire 30 days
     * after now.
     */
    public void observation(String jobId,String id,String owner,String topic,String content,String uncertainty,Instant now){jdbc.update("INSERT INTO review_observation(id,owner_id,job_id,topic_key,content,uncertainty,state,revision,correction,created_at,expires_at) VALUES(?,?,?,?,?,?,'CANDIDATE',1,'',?,?)",id,owner,jobId,topic,content,uncertainty,now.toString(),now.plus(java.time.Duration.ofDays(30)).toString());}
    /**
     * INSERT OR IGNORE drops a row that would break a table constraint instead of failing, and
     * memory_id receives subjectId.
     */
    public void linkEvidence(String jobId,String subjectId,String evidenceId){jdbc.update("INSERT OR IGNORE INTO review_memory_evidence(memory_id,job_id,evidence_id) VALUES(?,?,?)",subjectId,jobId,evidenceId);}
    public List<String> memoryEvidence(String jobId,String subjectId){return jdbc.queryForList("SELECT evidence_id FROM review_memory_evidence WHERE job_id=? AND memory_id=?",String.class,jobId,subjectId);}
    /**
     * Returns up to four of the owner's most recently updated actions. ACCEPTED, DEFERRED and
     * UNKNOWN actions always qualify, and a PROPOSED one qualifies once its cooldown is unset or
     * no later than now. For example, a proposal whose cooldown_until is a day after now is left
     * out until that moment.
     */
    public List<ReviewModels.Action> recallActions(String owner,Instant now){return jdbc.query("SELECT * FROM review_action WHERE owner_id=? AND (state IN ('ACCEPTED','DEFERRED','UNKNOWN')\n  OR (state='PROPOSED' AND (cooldown_until IS NULL OR julianday(cooldown_until)<=julianday(?))))\nORDER BY julianday(updated_at) DESC LIMIT 4\n",(rs,i)->new ReviewModels.Action(rs.getString("id"),rs.getString("owner_id"),rs.getString("job_id"),rs.getString("topic_key"),rs.getString("goal_id"),rs.getString("title"),rs.getString("rationale"),rs.getString("criterion"),rs.getString("method_id"),rs.getString("state"),rs.getInt("revision"),rs.getString("check_on")==null?null:LocalDate.parse(rs.getString("check_on")),rs.getString("feedback"),Instant.parse(rs.getString("created_at")),Instant.parse(rs.getString("updated_at"))),owner,now.toString());}
    /**
     * Only the four newest CANDIDATE observations that have not expired.
     */
    public List<ReviewModels.Observation> recallObservations(String owner,Instant now){return jdbc.query("SELECT * FROM review_observation WHERE owner_id=? AND state='CANDIDATE' AND julianday(expires_at)>julianday(?) ORDER BY created_at DESC LIMIT 4",(rs,i)->new ReviewModels.Observation(rs.getString("id"),rs.getString("owner_id"),rs.getString("job_id"),rs.getString("topic_key"),rs.getString("content"),rs.getString("uncertainty"),rs.getString("state"),rs.getInt("revision"),rs.getString("correction"),Instant.parse(rs.getString("created_at")),Instant.parse(rs.getString("expires_at"))),owner,now.toString());}
    /**
     * Sets every WAITING delivery of the owner to DISABLED with the privacy flag set. Only if at
     * least one changed does it move the owner's runs whose email is WAITING back to PENDING, with
     * a fixed error message. That second update covers all such runs of the owner. Returns how
     * many deliveries were disabled.
     */
    public int disableUnfrozenDeliveries(String owner){int disabled=jdbc.update("UPDATE automation_review_delivery SET state='DISABLED',privacy_disabled=1 WHERE owner_id=? AND state='WAITING'",owner);if(disabled>0)jdbc.update("UPDATE automation_run SET email_status='PENDING',error='AI 复盘已停用，已发送基础报告' WHERE owner_id=? AND email_status='WAITING'",owner);return disabled;}

    public void resetPersonalization(String owner){
        // Disabling first moves the affected runs' email status on before the unfrozen text is
        // cleared; frozen deliveries keep their final text.
        disableUnfrozenDeliveries(owner);
        jdbc.update("UPDATE automation_review_delivery SET final_text=NULL,final_html=NULL WHERE owner_id=? AND state<>'FROZEN'",owner);
        // Stored request responses, actions, observations, jobs and snapshots of the owner are
        // deleted in turn.
        jdbc.update("DELETE FROM review_feedback_request WHERE owner_id=?",owner);
        jdbc.update("DELETE FROM review_action WHERE owner_id=?",owner);
        jdbc.update("DELETE FROM review_observation WHERE owner_id=?",owner);
        jdbc.update("DELETE FROM review_job WHERE owner_id=?",owner);
        jdbc.update("DELETE FROM review_snapshot WHERE owner_id=?",owner);
        // Only enabled preferences are updated, so revision moves only when the value really
        // changes.
        jdbc.update("UPDATE review_task_preference SET enabled=0,revision=revision+1 WHERE owner_id=? AND enabled<>0",owner);
    }

    /**
     * A second registration for the same run_id is dropped and the first stands; no final text is
     * written here.
     */
    public void registerDelivery(ReviewModels.Delivery delivery){jdbc.update("INSERT INTO automation_review_delivery(run_id,owner_id,review_id,state,base_text,base_html,deadline)\nVALUES(?,?,?,?,?,?,?) ON CONFLICT(run_id) DO NOTHING\n",delivery.runId(),delivery.owner(),delivery.reviewId(),delivery.state(),delivery.baseText(),delivery.baseHtml(),delivery.deadline().toString());}

    public Optional<ReviewModels.Delivery> delivery(String run){return jdbc.query("SELECT * FROM automation_review_delivery WHERE run_id=?",(rs,i)->new ReviewModels.Delivery(rs.getString("run_id"),rs.getString("owner_id"),rs.getString("review_id"),rs.getString("state"),rs.getString("base_text"),rs.getString("base_html"),rs.getString("final_text"),rs.getString("final_html"),Instant.parse(rs.getString("deadline")),rs.getString("frozen_at")==null?null:Instant.parse(rs.getString("frozen_at"))),run).stream().findFirst();}

    /**
     * The 20 waiting deliveries with the earliest deadlines, soonest first.
     */
    public List<ReviewModels.Delivery> waitingDeliveries(){return jdbc.query("SELECT * FROM automation_review_delivery WHERE state='WAITING' ORDER BY deadline LIMIT 20",(rs,i)->new ReviewModels.Delivery(rs.getString("run_id"),rs.getString("owner_id"),rs.getString("review_id"),rs.getString("state"),rs.getString("base_text"),rs.getString("base_html"),rs.getString("final_text"),rs.getString("final_html"),Instant.parse(rs.getString("deadline")),rs.getString("frozen_at")==null?null:Instant.parse(rs.getString("frozen_at"))));}

    /**
     * Freezes a WAITING delivery once and returns whether this call did it. With ok false, final
     * text and html are stored as NULL, so the delivery freezes with no final text.
     */
    public boolean freeze(String run,String text,String html,boolean ok,Instant now){return jdbc.update("UPDATE automation_review_delivery SET state='FROZEN',final_text=?,final_html=?,frozen_at=?\nWHERE run_id=? AND state='WAITING'\n",ok?text:null,ok?html:null,now.toString(),run)==1;}
}
