/*
 * Lists and fetches an owner's review actions and observations, applies feedback and corrections
 * to them, and replays stored responses to repeated requests. Updates match on the revision read
 * earlier and throw IllegalArgumentException when the row has since changed. response reads what
 * remember stored, keyed by owner and request id, and checks target and payload fingerprint on
 * each replay.
 */
package sollenor.agent.network.review.repository;

import sollenor.agent.network.review.dto.ReviewMemoryDtos;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository @RequiredArgsConstructor
public class ReviewMemoryRepository {
    private final JdbcTemplate jdbc;

    private static final RowMapper<ReviewMemoryDtos.ActionView> ACTION=(rs,i)->new ReviewMemoryDtos.ActionView(rs.getString("id"),rs.getString("job_id"),rs.getString("topic_key"),rs.getString("goal_id"),rs.getString("title"),rs.getString("rationale"),rs.getString("criterion"),rs.getString("method_id"),rs.getString("state"),rs.getInt("revision"),rs.getString("check_on")==null?null:LocalDate.parse(rs.getString("check_on")),rs.getString("feedback"),Instant.parse(rs.getString("created_at")),Instant.parse(rs.getString("updated_at")));
    private static final RowMapper<ReviewMemoryDtos.ObservationView> OBSERVATION=(rs,i)->new ReviewMemoryDtos.ObservationView(rs.getString("id"),rs.getString("job_id"),rs.getString("topic_key"),rs.getString("content"),rs.getString("uncertainty"),rs.getString("state"),rs.getInt("revision"),rs.getString("correction"),Instant.parse(rs.getString("created_at")),Instant.parse(rs.getString("expires_at")));

    /**
     * At most 100 actions, most recently updated first, with id breaking ties.
     */
    public List<ReviewMemoryDtos.ActionView> actions(String owner){return jdbc.query("SELECT * FROM review_action WHERE owner_id=? ORDER BY julianday(updated_at) DESC,id DESC LIMIT 100",ACTION,owner);}
    /**
     * Expired observations are left out, and at most the 100 newest are returned.
     */
    public List<ReviewMemoryDtos.ObservationView> observations(String owner,Instant now){return jdbc.query("SELECT * FROM review_observation WHERE owner_id=? AND julianday(expires_at)>julianday(?) ORDER BY created_at DESC,id DESC LIMIT 100",OBSERVATION,owner,now.toString());}
    /**
     * Throws IllegalArgumentException when the owner has no action with this id.
     */
    public ReviewMemoryDtos.ActionView action(String owner,String id){return jdbc.query("SELECT * FROM review_action WHERE owner_id=? AND id=?",ACTION,owner,id).stream().findFirst().orElseThrow(()->new IllegalArgumentException("建议不存在"));}
    /**
     * Searches the list from observations, so an observation that has expired or falls outside the
     * newest 100 is reported as missing.
     */
    public ReviewMemoryDtos.ObservationView observation(String owner,String id,Instant now){return observations(owner,now).stream().filter(v->v.id().equals(id)).findFirst().orElseThrow(()->new IllegalArgumentException("观察不存在或已过期"));}
    public void feedback(String owner,ReviewMemoryDtos.ActionView old,String state,String title,String criterion,LocalDate check,String note,Instant now,Instant cooldown){
        // The update requires old.revision, so if another write bumped revision or the row is
        // gone, no row changes and IllegalArgumentException is thrown. On success, revision rises
        // by one.
        if(jdbc.update("UPDATE review_action SET state=?,title=?,criterion=?,check_on=?,feedback=?,updated_at=?,cooldown_until=?,revision=revision+1 WHERE owner_id=? AND id=? AND revision=?",state,title,criterion,check==null?null:check.toString(),note,now.toString(),cooldown==null?null:cooldown.toString(),owner,old.id(),old.revision())!=1)throw new IllegalArgumentException("建议已变化，请刷新后重试");
    }
    public void correct(String owner,ReviewMemoryDtos.ObservationView old,String state,String correction){
        // Same revision check as feedback; only state and correction change.
        if(jdbc.update("UPDATE review_observation SET state=?,correction=?,revision=revision+1 WHERE owner_id=? AND id=? AND revision=?",state,correction,owner,old.id(),old.revision())!=1)throw new IllegalArgumentException("观察已变化，请刷新后重试");
    }
    /**
     * Returns the stored response json for this owner and request id, or empty if there is none.
     * If the id was stored with a different target or payload fingerprint, it throws
     * IllegalArgumentException instead.
     */
    public Optional<String> response(String owner,String id,String target,String fp){return jdbc.query("SELECT target_id,payload_fingerprint,response_json FROM review_feedback_request WHERE owner_id=? AND request_id=?",(rs,i)->{if(!target.equals(rs.getString(1))||!fp.equals(rs.getString(2)))throw new IllegalArgumentException("请求标识已用于其他操作");return rs.getString(3);},owner,id).stream().findFirst();}
    /**
     * Stores the response that response later replays for the same request id.
     */
    public void remember(String owner,String id,String target,String fp,String json,Instant now){jdbc.update("INSERT INTO review_feedback_request(owner_id,request_id,target_id,payload_fingerprint,response_json,created_at) VALUES(?,?,?,?,?,?)",owner,id,target,fp,json,now.toString());}
}
