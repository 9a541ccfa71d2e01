package sollenor.agent.agents.review;

import java.util.List;

/**
 * Reads what an authorized review may remember: active goals, earlier advice and observations.
 */
public interface ReviewMemoryReader {

    Snapshot readForAuthorizedReview(String owner);

    record Snapshot(List<ReviewGenerationRequest.Goal> goals,
                    List<ReviewGenerationRequest.HistoryAction> actions,
                    List<ReviewGenerationRequest.Observation> observations) {
    }
}
