/*
 * Groups the request and response records of the life review HTTP API as nested types in a holder
 * that cannot be instantiated. Write requests such as SaveSettings, Consent, Prepare and SaveHabit
 * carry an expected revision or version alongside the change, and the views report the current
 * revision back. SaveSettings and SettingsView each add shorter overloaded constructors that fill
 * the newer trailing fields with fixed defaults. This way, code written against fewer fields still
 * builds a complete record.
 */
package sollenor.agent.network.review.life;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/** 生活复盘 HTTP 契约。 */
public final class LifeReviewDtos {

    /**
     * Private constructor keeps the class a namespace for the nested records only.
     */
    private LifeReviewDtos() {}

    /**
     * Canonical form with 23 components; only this constructor takes the mail settings, including
     * imapPassword, from the caller.
     */
    public record SaveSettings(int expectedRevision, boolean enabled, Set<String> sources,
                               String providerId, String modelName, String timezone, int historyDays,
                               int dailyLimit, boolean proactive, boolean feishu, int idleCheckinDays,
                               boolean weatherAlertEnabled, boolean expenseAlertEnabled,
                               boolean serverAlertEnabled, String serverProbeUrl, String serverProbeName,
                               boolean mailAlertEnabled, String imapHost, int imapPort,
                               String imapUsername, String imapPassword,
                               String mailSenderWhitelist, String mailSubjectKeywords) {
        /**
         * 16-argument form keeps the given server probe fields and defaults only the mail block:
         * alerts off, empty host, port 993, and empty username, password, whitelist and keywords.
         */
        public SaveSettings(int expectedRevision, boolean enabled, Set<String> sources,
                            String providerId, String modelName, String timezone, int historyDays,
                            int dailyLimit, boolean proactive, boolean feishu, int idleCheckinDays,
                            boolean weatherAlertEnabled, boolean expenseAlertEnabled,
                            boolean serverAlertEnabled, String serverProbeUrl, String serverProbeName) {
            this(expectedRevision, enabled, sources, providerId, modelName, timezone, historyDays,
                    dailyLimit, proactive, feishu, idleCheckinDays, weatherAlertEnabled,
                    expenseAlertEnabled, serverAlertEnabled, serverProbeUrl, serverProbeName,
                    false, "", 993, "", "", "", "");
        }
        /**
         * 13-argument form also turns server alerts off with an empty probe URL and the probe name
         * "应用服务器", then applies the same mail defaults.
         */
        public SaveSettings(int expectedRevision, boolean enabled, Set<String> sources,
                            String providerId, String modelName, String timezone, int historyDays,
                            int dailyLimit, boolean proactive, boolean feishu, int idleCheckinDays,
                            boolean weatherAlertEnabled, boolean expenseAlertEnabled) {
            this(expectedRevision, enabled, sources, providerId, modelName, timezone, historyDays,
                    dailyLimit, proactive, feishu, idleCheckinDays, weatherAlertEnabled,
                    expenseAlertEnabled, false, "", "应用服务器", false, "", 993, "", "", "", "");
        }
        /**
         * 11-argument form additionally turns weather and expense alerts off.
         */
        public SaveSettings(int expectedRevision, boolean enabled, Set<String> sources,
                            String providerId, String modelName, String timezone, int historyDays,
                            int dailyLimit, boolean proactive, boolean feishu, int idleCheckinDays) {
            this(expectedRevision, enabled, sources, providerId, modelName, timezone, historyDays,
                    dailyLimit, proactive, feishu, idleCheckinDays, false, false, false, "",
                    "应用服务器", false, "", 993, "", "", "", "");
        }
        /**
         * 10-argument form also sets idleCheckinDays to 0; for example, a call with feishu=true
         * yields feishu true, idleCheckinDays 0, every alert flag false and imapPort 993.
         */
        public SaveSettings(int expectedRevision, boolean enabled, Set<String> sources,
                            String providerId, String modelName, String timezone, int historyDays,
                            int dailyLimit, boolean proactive, boolean feishu) {
            this(expectedRevision, enabled, sources, providerId, modelName, timezone, historyDays,
                    dailyLimit, proactive, feishu, 0, false, false, false, "", "应用服务器",
                    false, "", 993, "", "", "", "");
        }
    }
    /**
     * Body of both the grant and revoke routes; the same three fields serve either direction.
     */
    public record Consent(int expectedRevision, String policyVersion, boolean confirmed) {}
    public record Prepare(LocalDate day, int expectedVersion, boolean supplement) {}
    public record Feedback(String decision, String text) {}
    public record EventCandidate(String topic, String contentId, String evidenceId, String eventKind) {}
    /**
     * expectedRevision pairs with the revision that HabitView reports.
     */
    public record SaveHabit(int expectedRevision, int availableHour, String source, boolean active) {}
    /**
     * The controller refuses the retry unless confirmed is true.
     */
    public record Retry(boolean confirmed) {}
    /** 用户补充正文不进 toString。 */
    public record Reply(String requestId, String text) {
        /**
         * Only toString is replaced; the accessors, equals and hashCode keep record defaults, so
         * the controller still reads the full text.
         */
        @Override public String toString() { return "Reply[正文已隐藏]"; }
    }

    /**
     * Canonical view with 28 components; it reports imapConfigured and mailStatus but has no
     * password component, so a stored IMAP password is not returned.
     */
    public record SettingsView(int revision, boolean enabled, Set<String> sources, String providerId,
                               String modelName, String timezone, int historyDays, int dailyLimit,
                               boolean proactive, boolean feishu, boolean authorized, String policyVersion,
                               boolean channelAvailable, String channelLabel, int idleCheckinDays,
                               boolean weatherAlertEnabled, boolean expenseAlertEnabled,
                               boolean serverAlertEnabled, String serverProbeUrl, String serverProbeName,
                               boolean mailAlertEnabled, String imapHost, int imapPort,
                               String imapUsername, boolean imapConfigured,
                               String mailSenderWhitelist, String mailSubjectKeywords,
                               String mailStatus) {
        /**
         * 20-argument form keeps the server probe fields and reports mail as off and unconfigured,
         * with port 993 and an empty host, username, whitelist, keywords and mailStatus.
         */
        public SettingsView(int revision, boolean enabled, Set<String> sources, String providerId,
                            String modelName, String timezone, int historyDays, int dailyLimit,
                            boolean proactive, boolean feishu, boolean authorized, String policyVersion,
                            boolean channelAvailable, String channelLabel, int idleCheckinDays,
                            boolean weatherAlertEnabled, boolean expenseAlertEnabled,
                            boolean serverAlertEnabled, String serverProbeUrl, String serverProbeName) {
            this(revision, enabled, sources, providerId, modelName, timezone, historyDays, dailyLimit,
                    proactive, feishu, authorized, policyVersion, channelAvailable, channelLabel,
                    idleCheckinDays, weatherAlertEnabled, expenseAlertEnabled, serverAlertEnabled,
                    serverProbeUrl, serverProbeName, false, "", 993, "", false, "", "", "");
        }
        /**
         * 17-argument form also reports server alerts off, with an empty URL and the probe name
         * "应用服务器".
         */
        public SettingsView(int revision, boolean enabled, Set<String> sources, String providerId,
                            String modelName, String timezone, int historyDays, int dailyLimit,
                            boolean proactive, boolean feishu, boolean authorized, String policyVersion,
                            boolean channelAvailable, String channelLabel, int idleCheckinDays,
                            boolean weatherAlertEnabled, boolean expenseAlertEnabled) {
            this(revision, enabled, sources, providerId, modelName, timezone, historyDays, dailyLimit,
                    proactive, feishu, authorized, policyVersion, channelAvailable, channelLabel,
                    idleCheckinDays, weatherAlertEnabled, expenseAlertEnabled, false, "",
                    "应用服务器", false, "", 993, "", false, "", "", "");
        }
        /**
         * 15-argument form additionally reports weather and expense alerts off.
         */
        public SettingsView(int revision, boolean enabled, Set<String> sources, String providerId,
                            String modelName, String timezone, int historyDays, int dailyLimit,
                            boolean proactive, boolean feishu, boolean authorized, String policyVersion,
                            boolean channelAvailable, String channelLabel, int idleCheckinDays) {
            this(revision, enabled, sources, providerId, modelName, timezone, historyDays, dailyLimit,
                    proactive, feishu, authorized, policyVersion, channelAvailable, channelLabel,
                    idleCheckinDays, false, false, false, "", "应用服务器", false, "", 993,
                    "", false, "", "", "");
        }
    }

    public record MaterialView(String id, String kind, String sourceId, String occurredAt, String text,
                               boolean truncated) {}
    public record FactView(String id, String domain, String metric, String value, String unit,
                           String currency, String period) {}
    public record ItemView(String kind, String text, List<String> evidenceIds, String uncertainty) {}
    public record DeliveryView(String id, String channel, String state, int attempts) {}
    /**
     * Single view type returned by the prepare, history, get, send and retry routes; deliveries
     * lists each channel with its state and attempt count.
     */
    public record ContentView(String id, String themeId, LocalDate day, String timezone, int version,
                              String state, Instant sourceAsOf, Instant availableAt, String providerId,
                              String modelName, String coverage, String message,
                              List<MaterialView> materials, List<FactView> facts, List<ItemView> items,
                              List<String> questions, List<DeliveryView> deliveries) {}
    public record CandidateView(String id, String topic, String sourceId, String contentId, String state,
                                Instant dueAt, Instant expiresAt, String feedback, String eventKind) {}
    public record HabitView(int revision, int availableHour, String source, String uncertainty,
                            Instant observedAt, Instant expiresAt, boolean active) {}
    /**
     * suggestedHour is a boxed Integer, so unlike the int counts beside it, it can be null.
     */
    public record HabitSuggestionView(boolean available, Integer suggestedHour, int sampleCount,
                                      int activeDays, int windowDays, List<Integer> hourCounts,
                                      String note) {}
    public record NudgeView(String id, String kind, String text, String state, Instant createdAt,
                            Instant sentAt, String feedback) {}
    /**
     * Holds only a decision; unlike the candidate Feedback record, it has no free-text field.
     */
    public record NudgeFeedback(String decision) {}
}
