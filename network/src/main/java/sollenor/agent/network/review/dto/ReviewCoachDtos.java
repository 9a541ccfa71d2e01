/*
 * Holds the request and response records for AI review previews and history, plus two
 * package-private helpers that flatten stored actions and observations into the shared Item shape.
 */
package sollenor.agent.network.review.dto;

import sollenor.agent.network.review.model.ReviewModels;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

public final class ReviewCoachDtos {
    private ReviewCoachDtos() {
    }

    /**
     * confirmedPaidCall is a boxed Boolean, so it can be null as well as true or false. The record
     * itself checks none of these fields.
     */
    public record PreviewRequest(
            String requestId,
            String period,
            LocalDate from,
            LocalDate to,
            String timezone,
            Boolean confirmedPaidCall) {
    }

    public record ReviewView(
            String id,
            String period,
            LocalDate from,
            LocalDate to,
            String timezone,
            String state,
            boolean preview,
            String message,
            Instant createdAt,
            Instant finishedAt,
            String coverageNote,
            List<Item> observations,
            List<Item> actions,
            List<Item> followUps,
            List<EvidenceView> evidence) {
    }

    /**
     * One shape carries both actions and observations. When an Item is built by the helpers below,
     * kind is ACTION or OBSERVATION, and any field that does not apply is an empty string.
     */
    public record Item(
            String id,
            String topicKey,
            String kind,
            String text,
            String rationale,
            String criterion,
            String methodId,
            String state,
            String uncertainty,
            List<String> evidenceIds) {
    }

    public record EvidenceView(String id, String domain, String metricKey, String value, String unit,
            String currency, String period, String snapshotId) {
    }

    public record ReviewSummary(String id, String period, LocalDate from, LocalDate to, String state, boolean preview,
            String message, Instant createdAt, Instant finishedAt) {
    }

    /**
     * Maps title to text and leaves uncertainty empty. evidenceIds is always an empty list when
     * built by this helper.
     */
    static Item action(ReviewModels.Action value) {
        return new Item(value.id(), value.topicKey(), "ACTION", value.title(), value.rationale(), value.criterion(),
                value.methodId(), value.state(), "", List.of());
    }

    /**
     * Maps content to text and keeps uncertainty, while rationale, criterion and methodId are left
     * empty. evidenceIds stays empty.
     */
    static Item observation(ReviewModels.Observation value) {
        return new Item(value.id(), value.topicKey(), "OBSERVATION", value.content(), "", "", "", value.state(),
                value.uncertainty(), List.of());
    }
}
