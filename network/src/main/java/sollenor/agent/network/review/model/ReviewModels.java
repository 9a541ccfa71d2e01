/*
 * Immutable records for an owner's review settings, data grants, fact snapshots, goals, review
 * jobs, and the actions, observations, evidence and deliveries that jobs produce. The records have
 * no behaviour beyond construction. Settings, Grant and FactSnapshot copy their collections when
 * built, so later changes to the caller's set or list do not show through. The other records hold
 * exactly the values they are given. State fields are plain strings whose values come from the
 * code that writes them.
 */
package sollenor.agent.network.review.model;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

public final class ReviewModels {
    /**
     * The private constructor stops this holder of nested records from being instantiated.
     */
    private ReviewModels() {
    }

    public record ModelIdentity(String providerId, String modelName, String protocol, String fingerprint) {
    }

    public record Settings(
            String owner,
            boolean enabled,
            Set<String> periods,
            Set<String> domains,
            int historyDays,
            int dailyLimit,
            String providerId,
            String modelName,
            String fingerprint,
            int revision,
            Instant updatedAt
    ) {
        /**
         * Set.copyOf returns unmodifiable copies and throws NullPointerException on a null set or
         * a null element, so a Settings never holds a null or changeable set.
         */
        public Settings {
            periods = Set.copyOf(periods);
            domains = Set.copyOf(domains);
        }

        public static Settings defaults(String owner) {
            return new Settings(
                    owner,
                    false,
                    Set.of("DAILY_REPORT", "WEEKLY_REPORT", "MONTHLY_REPORT"),
                    Set.of("FINANCE", "TODO", "STUDY"),
                    180,
                    3,
                    "",
                    "",
                    "",
                    0,
                    Instant.EPOCH
            );
        }
    }

    public record Grant(
            String id,
            String owner,
            String policyVersion,
            Set<String> periods,
            Set<String> domains,
            int historyDays,
            int dailyLimit,
            String fingerprint,
            String state,
            int revision,
            Instant createdAt,
            Instant revokedAt
    ) {
        /**
         * Same copy as Settings: periods and domains become unmodifiable, and null sets or
         * elements are rejected.
         */
        public Grant {
            periods = Set.copyOf(periods);
            domains = Set.copyOf(domains);
        }
    }

    /**
     * value is a whole number, and currency and unit are kept beside it rather than folded into
     * it.
     */
    public record Fact(
            String domain,
            String metricKey,
            String subjectId,
            String currency,
            String unit,
            long value
    ) {
    }

    public record SourceStatus(String domain, String state) {
    }

    public record FactSnapshot(
            String id,
            String owner,
            String grantId,
            LocalDate from,
            LocalDate to,
            String timezone,
            Instant sourceAsOf,
            int metricVersion,
            String fingerprint,
            Instant expiresAt,
            List<Fact> facts,
            List<SourceStatus> sources
    ) {
        /**
         * List.copyOf keeps order, makes both lists unmodifiable and rejects null lists or null
         * entries.
         */
        public FactSnapshot {
            facts = List.copyOf(facts);
            sources = List.copyOf(sources);
        }
    }

    public record SnapshotHeader(
            String id,
            LocalDate from,
            LocalDate to,
            String timezone,
            Instant sourceAsOf,
            int metricVersion,
            String fingerprint,
            Instant expiresAt
    ) {
    }

    public record Goal(
            String id,
            String owner,
            String title,
            String constraintText,
            String successCriterion,
            String state,
            int revision,
            Instant createdAt,
            Instant updatedAt
    ) {
    }

    /**
     * ReviewCoachRepository sets finishedAt to null until a finish time is stored, and does not
     * write revision on insert.
     */
    public record Job(
            String id,
            String owner,
            String period,
            LocalDate from,
            LocalDate to,
            String timezone,
            String grantId,
            int grantRevision,
            int settingsRevision,
            String fingerprint,
            String goalsFingerprint,
            String state,
            boolean preview,
            Instant createdAt,
            Instant deadline,
            Instant finishedAt,
            String resultJson,
            String message,
            int revision
    ) {
    }

    public record Action(
            String id,
            String owner,
            String jobId,
            String topicKey,
            String goalId,
            String title,
            String rationale,
            String criterion,
            String methodId,
            String state,
            int revision,
            LocalDate checkOn,
            String feedback,
            Instant createdAt,
            Instant updatedAt
    ) {
    }

    public record Observation(
            String id,
            String owner,
            String jobId,
            String topicKey,
            String content,
            String uncertainty,
            String state,
            int revision,
            String correction,
            Instant createdAt,
            Instant expiresAt
    ) {
    }

    /**
     * Carries the same measurement fields as Fact, plus its own id and the id of the snapshot it
     * came from.
     */
    public record Evidence(
            String id,
            String snapshotId,
            String domain,
            String metricKey,
            String subjectId,
            String currency,
            String unit,
            long value
    ) {
    }

    /**
     * finalText and finalHtml stay null unless the delivery is frozen with a successful result,
     * and frozenAt stays null until it is frozen.
     */
    public record Delivery(
            String runId,
            String owner,
            String reviewId,
            String state,
            String baseText,
            String baseHtml,
            String finalText,
            String finalHtml,
            Instant deadline,
            Instant frozenAt
    ) {
    }
}
