package sollenor.agent.agents.review;

import sollenor.agent.agents.memory.MemoryRecallPort;

import java.util.Optional;

/**
 * The newest authorized life review, offered as context when a chat turn asks about it.
 */
public interface LifeReviewContextPort {

    Optional<MemoryRecallPort.Fragment> recallRecentReview(String owner, String query);
}
