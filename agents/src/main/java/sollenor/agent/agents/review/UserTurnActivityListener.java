package sollenor.agent.agents.review;

import sollenor.agent.agents.memory.MemorySourceRegistry;

/**
 * Told when the user has sent a chat turn, so proactive parts can see that the user is active.
 */
public interface UserTurnActivityListener {

    void onUserTurnRecorded(String ownerId, String sessionId, MemorySourceRegistry.Channel channel);
}
