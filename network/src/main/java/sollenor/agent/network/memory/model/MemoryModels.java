/*
 * Value types for per-space memory: stored settings, a recipient's grant, the runtime policy, and
 * the authorization request that changes a grant. Limits.of picks the daily quotas from the grant
 * for version-1 policies, or from the runtime policy for version 2 and up. Its meter methods then
 * choose which usage counter a status or recall call is charged to. Authorization fills in missing
 * fields in its compact constructor, so later code can read channels, recall mode and policy
 * version without null checks.
 */
package sollenor.agent.network.memory.model;

import sollenor.agent.agents.memory.MemorySourceRegistry;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MemoryModels {
    /**
     * Policy versions. A grant at or above POLICY_V2 takes its quotas from RuntimePolicy and may
     * recall beyond recent days.
     */
    public static final int POLICY_V1 = 1;
    public static final int POLICY_V2 = 2;
    private MemoryModels() {}

    public enum RecallMode { ALL_AUTHORIZED, RECENT_DAYS }

    /**
     * Usage counters. LEGACY_QUERY is one shared counter that version-1 limits charge for both
     * status and recall calls.
     */
    public enum Meter { WRITE, STATUS, LEGACY_QUERY, RECALL }

    public record Settings(String spaceId, long version, boolean autoSave, boolean autoRecall) {}

    public record State(Settings settings, Grant grant, String recipientFingerprint, boolean authorized) {}

    public record Grant(
            long revision,
            boolean active,
            String fingerprint,
            boolean save,
            boolean recall,
            Set<MemorySourceRegistry.Channel> channels,
            Instant effectiveAt,
            int retentionDays,
            int writeLimit,
            int queryLimit,
            int policyVersion,
            RecallMode recallMode
    ) {
        /**
         * True only when the grant is version 2 or later and its mode is ALL_AUTHORIZED. A
         * version-1 grant marked ALL_AUTHORIZED still returns false.
         */
        public boolean longTermRecall() {
            return policyVersion >= POLICY_V2 && recallMode == RecallMode.ALL_AUTHORIZED;
        }
    }

    public record RuntimePolicy(
            String spaceId,
            long version,
            int batchSize,
            int dailyWriteLimit,
            int dailyStatusLimit,
            int dailyRecallLimit
    ) {}

    public record Limits(int writeLimit, int statusLimit, int recallLimit, boolean legacyQueryMeter) {
        /**
         * Example: a version-1 grant with writeLimit 50 and queryLimit 20 gives Limits(50, 20, 20,
         * true), so status and recall share the 20-call quota through LEGACY_QUERY. A version-2
         * grant ignores its own limits and copies the three runtime daily limits.
         */
        public static Limits of(Grant grant, RuntimePolicy runtime) {
            return grant.policyVersion() >= POLICY_V2
                    ? new Limits(runtime.dailyWriteLimit(), runtime.dailyStatusLimit(),
                    runtime.dailyRecallLimit(), false)
                    : new Limits(grant.writeLimit(), grant.queryLimit(), grant.queryLimit(), true);
        }

        public Meter statusMeter() {
            return legacyQueryMeter ? Meter.LEGACY_QUERY : Meter.STATUS;
        }

        public Meter recallMeter() {
            return legacyQueryMeter ? Meter.LEGACY_QUERY : Meter.RECALL;
        }
    }

    public record Authorization(
            long expectedRevision,
            String recipientFingerprint,
            boolean allowSave,
            boolean allowRecall,
            Set<MemorySourceRegistry.Channel> channels,
            int retentionDays,
            int dailyWriteLimit,
            int dailyQueryLimit,
            int policyVersion,
            RecallMode recallMode,
            boolean continuousProcessing,
            boolean acknowledgeSourceImpact,
            boolean confirmed,
            String requestId
    ) {
        /**
         * Null channels become an empty set, and any other set is copied into an unmodifiable set,
         * so later edits to the caller's set do not reach this record. A null mode becomes
         * RECENT_DAYS and a version of 0 becomes POLICY_V1.
         */
        public Authorization {
            channels = channels == null ? Set.of() : Collections.unmodifiableSet(new HashSet<>(channels));
            recallMode = recallMode == null ? RecallMode.RECENT_DAYS : recallMode;
            policyVersion = policyVersion == 0 ? POLICY_V1 : policyVersion;
        }

        /**
         * Version-1 shortcut that fixes POLICY_V1 and RECENT_DAYS and sets the
         * continuous-processing and source-impact flags to false.
         */
        public Authorization(long expectedRevision, String recipientFingerprint, boolean allowSave,
                             boolean allowRecall, Set<MemorySourceRegistry.Channel> channels,
                             int retentionDays, int dailyWriteLimit, int dailyQueryLimit,
                             boolean confirmed, String requestId) {
            this(expectedRevision, recipientFingerprint, allowSave, allowRecall, channels, retentionDays,
                    dailyWriteLimit, dailyQueryLimit, POLICY_V1, RecallMode.RECENT_DAYS,
                    false, false, confirmed, requestId);
        }

        /**
         * Exact match on POLICY_V2, whereas Limits.of and Grant.longTermRecall accept version 2 or
         * higher.
         */
        public boolean v2() {
            return policyVersion == POLICY_V2;
        }
    }

    public record AuthorizationResult(long revision, Instant effectiveAt) {}

    public record Command(String kind, String payloadHash, long revision, Instant effectiveAt) {}
}
