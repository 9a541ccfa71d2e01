package sollenor.agent.agents.agent.permission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Tool calls waiting for the user's approval, by approval id.
 */
@Component
public class PendingApprovalStore {

    public record Pending(String owner, String sessionId, String approvalId) {
    }

    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /** Drops every approval the user has not answered yet. */
    public void clearUser(String owner) {
        pending.values().removeIf(item -> item.owner().equals(owner));
    }
}
