/*
 * Static checks on generated review content. isDeliverable requires a READY state and a draft with
 * at least one observation, follow-up or action. hasFreshInformation also requires a non-blank
 * material from the review's own day, any supplement, or a non-zero fact that is not an asset
 * metric.
 */
package sollenor.agent.network.review.life;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** Decides whether a life review is deliverable and carries information from its own day. */
public final class LifeOutreachPolicy {
    private LifeOutreachPolicy() {}

    /**
     * followUps is null-checked, while observations and actions are read directly.
     */
    public static boolean isDeliverable(LifeReviewModels.Content content) {
        return "READY".equals(content.state()) && content.draft() != null
                && (!content.draft().observations().isEmpty()
                || content.draft().followUps() != null && !content.draft().followUps().isEmpty()
                || !content.draft().actions().isEmpty());
    }

    public static boolean hasFreshInformation(LifeReviewModels.Content content) {
        if (!isDeliverable(content)) return false;
        boolean newText = content.materials().stream().anyMatch(material -> {
            if (material.text().isBlank()) return false;
            if (material.kind().equals("SUPPLEMENT")) return true;
            try {
                // A ten-character occurredAt is parsed as a date, as journal materials store it;
                // anything else is parsed as a zoned date-time and converted to the review
                // timezone. An empty or unparsable value counts as not fresh.
                if (material.occurredAt().length() == 10) return LocalDate.parse(material.occurredAt())
                        .equals(content.day());
                return ZonedDateTime.parse(material.occurredAt())
                        .withZoneSameInstant(ZoneId.of(content.timezone()))
                        .toLocalDate().equals(content.day());
            } catch (DateTimeException unavailable) { return false; }
        });
        // Metrics starting with asset_ never count as activity, nor do values that are "0" or
        // blank.
        boolean newActivity = content.facts().stream().anyMatch(fact ->
                !fact.metricKey().startsWith("asset_")
                        && !fact.value().equals("0") && !fact.value().isBlank());
        return newText || newActivity;
    }
}
