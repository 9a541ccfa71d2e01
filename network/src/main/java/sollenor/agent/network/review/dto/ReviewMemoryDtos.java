/*
 * Holds the records for the review memory endpoints: the listed actions and observations, and the
 * feedback and correction bodies that change them. Each request body carries a requestId and an
 * int expectedRevision, which the controller hands to the service along with the id from the path.
 */
package sollenor.agent.network.review.dto;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

public final class ReviewMemoryDtos {
    private ReviewMemoryDtos() {
    }

    public record ActionView(String id, String reviewId, String topicKey, String goalId, String title,
            String rationale, String criterion, String methodId, String state, int revision,
            LocalDate checkOn, String feedback, Instant createdAt, Instant updatedAt) {
    }

    public record ObservationView(String id, String reviewId, String topicKey, String content,
            String uncertainty, String state, int revision, String correction, Instant createdAt, Instant expiresAt) {
    }

    /**
     * Apart from expectedRevision, every field here is a reference type and may be null at the
     * record level.
     */
    public record FeedbackRequest(String requestId, int expectedRevision, String decision, String title,
            String criterion, LocalDate checkOn, String feedback) {
    }

    public record CorrectionRequest(String requestId, int expectedRevision, String decision,
            String correction) {
    }

    public record MemoryView(List<ActionView> actions, List<ObservationView> observations) {
    }
}
