/*
 * Records that carry the companion's state and its HTTP requests and responses; the holder class
 * itself has no instances.
 */
package sollenor.agent.network.review.life;

import java.time.Instant;
import java.util.List;
import java.util.Set;

/** 日常陪伴的模型与 HTTP 契约。 */
public final class LifeCompanionModels {
    private LifeCompanionModels() {
    }

    /** The four dimensions the companion knows about the user, plus the busy hours. */
    public record Cognition(String backgroundAndPreferences, String routineAndBusyHours,
            String activeFocusAndBlockers, String pendingHooksAndCuriosities, int busyStartHour, int busyEndHour,
            Instant updatedAt) {
    }

    /**
     * The rhythm policy's back-off and daily cap use unansweredCount together with lastOutreachAt.
     * The store starts a new owner with the companion off, a count of 0 and all instants null.
     */
    public record RhythmState(boolean companionEnabled, int unansweredCount, boolean busyDeferred,
            String lastOutreachHook, Instant lastLearnedAt, String lastDataFingerprint, Instant lastOutreachAt,
            Instant lastUserActiveAt, Instant nextReachAt) {
    }

    /**
     * acknowledged starts false; the store sets it to true on the notice whose id matches.
     */
    public record DesktopNotice(String id, String sessionId, String kind, String title, String text,
            Instant createdAt, boolean acknowledged) {
    }

    /**
     * The whole per-owner document that the store writes as JSON and reads back.
     */
    public record CompanionState(Cognition cognition, RhythmState rhythm, List<DesktopNotice> desktopNotices) {
    }

    public record CompanionView(boolean companionEnabled, String primarySessionId, String primarySessionTitle,
            String activeModel, boolean feishuAvailable, String feishuLabel, Cognition cognition, RhythmState rhythm,
            List<DesktopNotice> desktopNotices) {
    }

    /** Null fields keep the saved value. */
    public record SaveCognitionRequest(String backgroundAndPreferences, String routineAndBusyHours,
            String activeFocusAndBlockers, String pendingHooksAndCuriosities, Integer busyStartHour,
            Integer busyEndHour) {
    }

    /** Null fields keep the saved settings. */
    public record EnableCompanionRequest(boolean enabled, Set<String> allSources, Boolean feishu, String providerId,
            String modelName, String timezone, Boolean weatherAlertEnabled, Boolean expenseAlertEnabled,
            Boolean serverAlertEnabled, String serverProbeUrl, String serverProbeName, Boolean mailAlertEnabled,
            String imapHost, Integer imapPort, String imapUsername, String imapPassword, String mailSenderWhitelist,
            String mailSubjectKeywords) {
        /**
         * A record's generated toString prints every component, including imapPassword. This fixed
         * text keeps all values out of logs and exception messages.
         */
        @Override public String toString() { return "EnableCompanionRequest{REDACTED}"; }
    }

    public record ReachOutRequest(String reasonHint) {
    }
}
