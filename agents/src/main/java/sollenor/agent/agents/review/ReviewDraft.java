package sollenor.agent.agents.review;

import java.util.List;

/**
 * A generated review: observations, actions and follow-ups, each citing the evidence it rests on.
 */
public record ReviewDraft(String coverageNote,
                          List<Observation> observations,
                          List<Action> actions,
                          List<FollowUp> followUps) {

    public record Observation(String topicKey, String kind, String text, String uncertainty,
                              List<String> evidenceIds) {
    }

    /** checkAfterDays may be null in a raw model answer; the validator fills it in. */
    public record Action(String topicKey, String goalId, String text, String rationale, String successCriterion,
                         String methodId, Integer checkAfterDays, List<String> evidenceIds) {
    }

    public record FollowUp(String actionId, String text, List<String> evidenceIds) {
    }
}
