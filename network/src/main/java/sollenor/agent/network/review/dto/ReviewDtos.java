/*
 * Holds the records used by the settings, grant, fact-snapshot, erase and goal endpoints. The
 * static from factories copy the ReviewModels records field by field into views, and SnapshotView
 * also converts the nested facts and sources into their own view records.
 */
package sollenor.agent.network.review.dto;

import sollenor.agent.network.review.model.ReviewModels;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

public final class ReviewDtos {
    private ReviewDtos() {
    }

    /**
     * expectedRevision, historyDays and dailyLimit are primitives, so they always carry a number.
     * enabled is a Boolean and can be null. The sets and strings are not validated here.
     */
    public record SaveSettings(
            int expectedRevision,
            Boolean enabled,
            Set<String> periods,
            Set<String> domains,
            int historyDays,
            int dailyLimit,
            String providerId,
            String modelName) {
    }

    /**
     * The nested GrantView lets one response carry both the settings values and the state of the
     * current grant.
     */
    public record SettingsView(
            boolean enabled,
            boolean authorized,
            boolean generationAvailable,
            String capability,
            String policyVersion,
            Set<String> periods,
            Set<String> domains,
            int historyDays,
            int dailyLimit,
            String providerId,
            String modelName,
            String connectionFingerprint,
            int revision,
            GrantView grant) {
    }

    /**
     * confirmed is a boxed Boolean, so the record accepts null as well as true and false.
     */
    public record GrantRequest(int expectedSettingsRevision, String policyVersion, Boolean confirmed) {
    }

    public record RevokeRequest(int expectedRevision) {
    }

    public record GrantView(
            String id,
            String policyVersion,
            String state,
            int revision,
            Set<String> periods,
            Set<String> domains,
            int historyDays,
            int dailyLimit,
            String connectionFingerprint,
            Instant createdAt,
            Instant revokedAt) {

        /**
         * Renames the model's fingerprint to connectionFingerprint. The periods and domains sets
         * are stored by reference, not copied.
         */
        public static GrantView from(ReviewModels.Grant value) {
            return new GrantView(value.id(), value.policyVersion(), value.state(), value.revision(),
                    value.periods(), value.domains(), value.historyDays(), value.dailyLimit(),
                    value.fingerprint(), value.createdAt(), value.revokedAt());
        }
    }

    public record CaptureRequest(LocalDate from, LocalDate to, String timezone) {
    }

    public record EraseRequest(int expectedSettingsRevision, Boolean confirmed) {
    }

    public record EraseResult(int deletedSnapshots, int deletedGoals, int settingsRevision) {
    }

    public record FactView(String domain, String metricKey, String subjectId, String currency, String unit,
            String value) {
    }

    public record SourceView(String domain, String state) {
    }

    /**
     * This is the header-only form of SnapshotView, without facts or sources. The facts list
     * endpoint returns it.
     */
    public record SnapshotSummaryView(String id, LocalDate from, LocalDate to, String timezone,
            Instant sourceAsOf, int metricVersion, String fingerprint, Instant expiresAt) {

        public static SnapshotSummaryView from(ReviewModels.SnapshotHeader value) {
            return new SnapshotSummaryView(value.id(), value.from(), value.to(), value.timezone(),
                    value.sourceAsOf(), value.metricVersion(), value.fingerprint(), value.expiresAt());
        }
    }

    public record SnapshotView(String id, LocalDate from, LocalDate to, String timezone,
            Instant sourceAsOf, int metricVersion, String fingerprint, Instant expiresAt,
            List<FactView> facts, List<SourceView> sources) {

        public static SnapshotView from(ReviewModels.FactSnapshot value) {
            return new SnapshotView(value.id(), value.from(), value.to(), value.timezone(),
                    value.sourceAsOf(), value.metricVersion(), value.fingerprint(), value.expiresAt(),
                    value.facts().stream().map(f -> new FactView(f.domain(), f.metricKey(),
                            f.subjectId(), f.currency(), f.unit(), Long.toString(f.value()))).toList(),
                    value.sources().stream().map(s -> new SourceView(s.domain(), s.state())).toList());
        }
    }

    public record SaveGoal(int expectedRevision, String title, String constraintText,
            String successCriterion, String state) {
    }

    public record GoalView(String id, String title, String constraintText, String successCriterion,
            String state, int revision, Instant createdAt, Instant updatedAt) {

        /**
         * Copies the model's revision and timestamps unchanged. SaveGoal.state, by contrast, is
         * free text that is passed through as given.
         */
        public static GoalView from(ReviewModels.Goal value) {
            return new GoalView(value.id(), value.title(), value.constraintText(),
                    value.successCriterion(), value.state(), value.revision(),
                    value.createdAt(), value.updatedAt());
        }
    }
}
