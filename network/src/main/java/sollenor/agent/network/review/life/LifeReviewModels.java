/*
 * Holds the immutable records for a life-review owner: settings, generated daily content with its
 * materials, deliveries, follow-up candidates, habits, nudges and per-signal baselines. Settings
 * normalizes its optional text fields in its compact constructor, so its shorter constructors and
 * defaults only supply fixed fallbacks, and the signal checks can call isBlank without null
 * checks. Settings and Content copy their collections into unmodifiable ones when built. Records
 * are never changed in place; withImapPassword and finish return new instances with only a few
 * components replaced.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.review.ReviewDraft;
import sollenor.agent.agents.review.ReviewGenerationRequest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/** 生活的模型记录 */
public final class LifeReviewModels {
    /**
     * Private so the holder class cannot be instantiated; only its nested records are used.
     */
    private LifeReviewModels() {
    }

    /**
     * The IMAP password is marked WRITE_ONLY, so Jackson reads it from input but leaves it out of
     * serialized output.
     */
    public record Settings(String owner, int revision, boolean enabled, String grantId, Set<String> sources,
            String providerId, String modelName, String fingerprint, String timezone, int historyDays, int dailyLimit,
            boolean proactive, boolean feishu, String targetFingerprint, Instant authorizedAt, int idleCheckinDays,
            boolean weatherAlertEnabled, boolean expenseAlertEnabled, boolean serverAlertEnabled,
            String serverProbeUrl, String serverProbeName, boolean mailAlertEnabled, String imapHost, int imapPort,
            String imapUsername, @JsonProperty(access = JsonProperty.Access.WRITE_ONLY) String imapPassword,
            String mailSenderWhitelist, String mailSubjectKeywords) {
        /**
         * Every constructor overload funnels through here, so these normalizations apply to all
         * instances, including copies made by withImapPassword.
         */
        public Settings {
            // Set.copyOf throws NullPointerException for a null set or a null element, so sources
            // must be non-null with no null entries.
            sources = Set.copyOf(sources);
            serverProbeUrl = serverProbeUrl == null ? "" : serverProbeUrl.strip();
            // A null or blank name falls back to the default label, so the name is never empty.
            serverProbeName = serverProbeName == null || serverProbeName.isBlank() ? "应用服务器"
                    : serverProbeName.strip();
            imapHost = imapHost == null ? "" : imapHost.strip();
            // A zero or negative port becomes 993, the standard IMAP-over-TLS port. For example, 0
            // gives 993, while 143 is kept.
            imapPort = imapPort <= 0 ? 993 : imapPort;
            imapUsername = imapUsername == null ? "" : imapUsername.strip();
            // The password is not stripped, unlike the other text fields, so surrounding spaces
            // are kept.
            imapPassword = imapPassword == null ? "" : imapPassword;
            mailSenderWhitelist = mailSenderWhitelist == null ? "" : mailSenderWhitelist.strip();
            mailSubjectKeywords = mailSubjectKeywords == null ? "" : mailSubjectKeywords.strip();
        }
        /**
         * Overload without mail settings: mail alerts are off, the port is 993, and the host,
         * credentials and filters are empty.
         */
        public Settings(String owner, int revision, boolean enabled, String grantId, Set<String> sources,
                String providerId, String modelName, String fingerprint, String timezone, int historyDays, int dailyLimit,
                boolean proactive, boolean feishu, String targetFingerprint, Instant authorizedAt, int idleCheckinDays,
                boolean weatherAlertEnabled, boolean expenseAlertEnabled, boolean serverAlertEnabled,
                String serverProbeUrl, String serverProbeName) {
            this(owner, revision, enabled, grantId, sources, providerId, modelName, fingerprint, timezone, historyDays, dailyLimit,
                    proactive, feishu, targetFingerprint, authorizedAt, idleCheckinDays, weatherAlertEnabled,
                    expenseAlertEnabled, serverAlertEnabled, serverProbeUrl, serverProbeName, false, "", 993, "", "", "", "");
        }
        /**
         * Also disables the server alert, with an empty probe URL and the default probe name.
         */
        public Settings(String owner, int revision, boolean enabled, String grantId, Set<String> sources,
                String providerId, String modelName, String fingerprint, String timezone, int historyDays, int dailyLimit,
                boolean proactive, boolean feishu, String targetFingerprint, Instant authorizedAt, int idleCheckinDays,
                boolean weatherAlertEnabled, boolean expenseAlertEnabled) {
            this(owner, revision, enabled, grantId, sources, providerId, modelName, fingerprint, timezone, historyDays,
                    dailyLimit, proactive, feishu, targetFingerprint, authorizedAt, idleCheckinDays, weatherAlertEnabled,
                    expenseAlertEnabled, false, "", "应用服务器", false, "", 993, "", "", "", "");
        }
        /**
         * Also disables the weather and expense alerts.
         */
        public Settings(String owner, int revision, boolean enabled, String grantId, Set<String> sources,
                String providerId, String modelName, String fingerprint, String timezone, int historyDays, int dailyLimit,
                boolean proactive, boolean feishu, String targetFingerprint, Instant authorizedAt, int idleCheckinDays) {
            this(owner, revision, enabled, grantId, sources, providerId, modelName, fingerprint, timezone, historyDays, dailyLimit,
                    proactive, feishu, targetFingerprint, authorizedAt, idleCheckinDays, false, false, false, "",
                    "应用服务器", false, "", 993, "", "", "", "");
        }
        /**
         * Sets idleCheckinDays to 0, so idleCheckinEnabled is false for settings built this way.
         */
        public Settings(String owner, int revision, boolean enabled, String grantId, Set<String> sources,
                String providerId, String modelName, String fingerprint, String timezone, int historyDays, int dailyLimit,
                boolean proactive, boolean feishu, String targetFingerprint, Instant authorizedAt) {
            this(owner, revision, enabled, grantId, sources, providerId, modelName, fingerprint, timezone, historyDays, dailyLimit,
                    proactive, feishu, targetFingerprint, authorizedAt, 0, false, false, false, "",
                    "应用服务器", false, "", 993, "", "", "", "");
        }
        /**
         * Copies every component except the password. A null argument becomes an empty string in
         * the compact constructor, which turns mailSignalEnabled off.
         */
        public Settings withImapPassword(String password) {
            return new Settings(owner, revision, enabled, grantId, sources, providerId, modelName, fingerprint, timezone,
                    historyDays, dailyLimit, proactive, feishu, targetFingerprint, authorizedAt, idleCheckinDays,
                    weatherAlertEnabled, expenseAlertEnabled, serverAlertEnabled, serverProbeUrl, serverProbeName,
                    mailAlertEnabled, imapHost, imapPort, imapUsername, password, mailSenderWhitelist,
                    mailSubjectKeywords);
        }
        /**
         * Hides every component, including the password and IMAP username, from logs and string
         * output.
         */
        @Override public String toString() { return "LifeReviewSettings{REDACTED}"; }
        /**
         * Returns disabled settings with no sources, the Asia/Shanghai zone, 7 history days, a
         * daily limit of 1, no authorization time and no alerts.
         */
        public static Settings defaults(String owner) {
            return new Settings(owner, 0, false, "", Set.of(), "", "", "", "Asia/Shanghai", 7, 1, false, false,
                "", null, 0, false, false, false, "", "应用服务器", false, "", 993, "", "", "", "");
        }
        /**
         * Every signal check requires both proactive and feishu. For example, proactive and feishu
         * true with idleCheckinDays 0 still gives false.
         */
        public boolean idleCheckinEnabled() { return proactive && feishu && idleCheckinDays > 0; }
        public boolean weatherSignalEnabled() { return proactive && feishu && weatherAlertEnabled; }
        /**
         * Expense signals additionally require "FINANCE" among the sources, matched exactly and
         * case-sensitively.
         */
        public boolean expenseSignalEnabled() { return proactive && feishu && expenseAlertEnabled && sources.contains("FINANCE"); }
        public boolean serverSignalEnabled() { return proactive && feishu && serverAlertEnabled && !serverProbeUrl.isBlank(); }
        public boolean mailSignalEnabled() {
            // Needs host, username and password all non-blank; a password of only spaces counts as
            // blank here, even though it is stored unstripped.
            return proactive && feishu && mailAlertEnabled && !imapHost.isBlank() && !imapUsername.isBlank() && !imapPassword.isBlank();
        }
        /**
         * The accessor carries the same annotation so Jackson cannot serialize the password
         * through the getter.
         */
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        public String imapPassword() { return imapPassword; }
    }

    /**
     * Plain carrier with no validation; components are stored as given.
     */
    public record Material(String id, String kind, String sourceId, String occurredAt, String text, boolean truncated) {
    }

    public record Content(String id, String owner, LocalDate day, String timezone, int version, String grantId,
            int settingsRevision, String state, Instant sourceAsOf, Instant availableAt, Instant createdAt,
            long generation, List<Material> materials, List<ReviewGenerationRequest.Evidence> facts, String coverage,
            ReviewDraft draft, List<String> questions, String message) {
        /**
         * List.copyOf makes each list unmodifiable and throws NullPointerException if a list or
         * any element is null.
         */
        public Content { materials = List.copyOf(materials); facts = List.copyOf(facts); questions = List.copyOf(questions); }
        /**
         * Keeps identity, day, version, generation and inputs, and replaces only the state, the
         * draft and the message, which receives the note.
         */
        public Content finish(String nextState, ReviewDraft nextDraft, String note) {
            return new Content(id, owner, day, timezone, version, grantId, settingsRevision, nextState, sourceAsOf,
                availableAt, createdAt, generation, materials, facts, coverage, nextDraft, questions, note);
        }
    }

    /**
     * No normalization is done; null components are stored as given.
     */
    public record Delivery(String id, String owner, String contentId, String channel, String state,
            String targetFingerprint, String messageId, int attempts, Instant updatedAt) {
    }

    public record Candidate(String id, String owner, String topic, String novelty, String sourceId,
            String contentId, String state, Instant dueAt, Instant expiresAt, Instant createdAt, Instant sentAt,
            String feedback, String eventKind) {
        /**
         * Overload for callers without an event kind; it defaults eventKind to "REVIEW".
         */
        public Candidate(String id, String owner, String topic, String novelty, String sourceId, String contentId,
                String state, Instant dueAt, Instant expiresAt, Instant createdAt, Instant sentAt, String feedback) {
            this(id, owner, topic, novelty, sourceId, contentId, state, dueAt, expiresAt, createdAt, sentAt, feedback, "REVIEW");
        }
    }

    /**
     * Plain carrier; availableHour is stored without range checks.
     */
    public record Habit(String owner, String topic, int revision, int availableHour, String source,
            String uncertainty, Instant observedAt, Instant expiresAt, boolean active) {
    }

    /**
     * Plain carrier with no validation; dedupKey is kept exactly as passed.
     */
    public record Nudge(String id, String owner, String kind, String dedupKey, String text, String state,
            String targetFingerprint, String messageId, Instant createdAt, Instant sentAt, String feedback) {
    }

    /**
     * Plain carrier keyed by owner and signalKey; every component is stored as given.
     */
    public record SignalState(String owner, String signalKey, String baselineValue, String activeEventKey,
            Instant observedAt, String sourceFingerprint) {
    }
}
