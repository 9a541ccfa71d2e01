/*
 * Carries everything one review run needs as plain records. These are the period and title, and
 * the evidence rows and narratives the model may cite by id. They also include the goals, history
 * actions, observations and method cards, whose ids ReviewDraftValidator checks draft references
 * against. The rest are the token and time budgets, the provider, the model name and the
 * connection fingerprint.
 */
package sollenor.agent.agents.review;

import java.util.List;

/**
 * What a review is generated from: the period, the evidence the model may cite, the user's goals,
 * earlier advice and observations, method cards, budgets, and the frozen model connection.
 */
public record ReviewGenerationRequest(String period,
                                      String title,
                                      String coverage,
                                      List<Evidence> evidence,
                                      List<Goal> goals,
                                      List<HistoryAction> history,
                                      List<Observation> observations,
                                      List<MethodCard> methods,
                                      int maxInputTokens,
                                      int maxOutputTokens,
                                      long timeoutMillis,
                                      String providerId,
                                      String modelName,
                                      List<Narrative> narratives,
                                      String connectionFingerprint) {

    /**
     * The id is what draft items cite; the value is kept as a string next to its unit and
     * currency.
     */
    public record Evidence(String id, String domain, String metricKey, String value, String unit, String currency,
                           String period, String note, String sourceAsOf) {
    }

    /**
     * A draft action keeps its goalId only when it equals one of these ids.
     */
    public record Goal(String id, String title, String constraint, String successCriterion) {
    }

    /**
     * A draft follow-up may name one of these ids as its actionId; any other non-blank id drops
     * the follow-up.
     */
    public record HistoryAction(String id, String topicKey, String title, String state, String checkOn,
                                String feedback) {
    }

    /**
     * Unlike goals, methods and history actions, these ids are not checked against anything by
     * ReviewDraftValidator.
     */
    public record Observation(String id, String topicKey, String content, String uncertainty) {
    }

    /**
     * A draft action keeps its methodId only when it equals one of these ids.
     */
    public record MethodCard(String id, String name, String how, String whenToUse, String misuse) {
    }

    /**
     * A narrative's id can be cited just like an evidence id, because citableIds adds narrative
     * ids after evidence ids.
     */
    public record Narrative(String id, String kind, String sourceId, String occurredAt, String text,
                            boolean truncated) {
    }
}
