package sollenor.agent.agents.review;

import sollenor.agent.agents.memory.MemoryRecallPort;

import java.util.Optional;

/**
 * What the companion has learned about the user, offered as context for a chat turn.
 */
public interface CompanionContextPort {

    Optional<MemoryRecallPort.Fragment> recallCognition(String owner, String query);
}
