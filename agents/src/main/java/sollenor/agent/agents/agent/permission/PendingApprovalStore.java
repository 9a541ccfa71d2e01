package sollenor.agent.agents.agent.permission;

import sollenor.agent.agents.material.ReplyImages;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.agentscope.core.ReActAgent;
import io.agentscope.core.message.ToolUseBlock;

import org.springframework.stereotype.Component;

/**
 * Tool calls waiting for the user's approval, by approval id, with the paused agent that resumes
 * them.
 */
@Component
public class PendingApprovalStore {

    public record Pending(String owner, String sessionId, String approvalId, String runId, String turnId,
                          ReActAgent agent, List<ToolUseBlock> toolCalls, ReplyImages replyImages) {
    }

    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    public void put(Pending approval) {
        pending.put(approval.approvalId(), approval);
    }

    /** Removes and returns the session's pending approval; IllegalArgumentException when there is none. */
    public Pending take(String sessionId, String approvalId) {
        Pending approval = pending.get(approvalId);
        if (approval == null || !approval.sessionId().equals(sessionId) || !pending.remove(approvalId, approval)) {
            throw new IllegalArgumentException("待审批的工具调用不存在或已处理");
        }
        return approval;
    }

    /** Drops every approval the user has not answered yet. */
    public void clearUser(String owner) {
        pending.values().removeIf(item -> item.owner().equals(owner));
    }
}
