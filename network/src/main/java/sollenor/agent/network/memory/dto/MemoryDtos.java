/*
 * Groups the request and response records used by the memory controllers. They carry data only,
 * apart from Correct, which redacts its string form. Responses mirror service models, with enums
 * such as the recall mode flattened to strings. Requests carry an expected version or revision
 * and, for changes, a requestId that the controllers forward to the services.
 */
package sollenor.agent.network.memory.dto;

import sollenor.agent.agents.memory.MemorySourceRegistry;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MemoryDtos {
    private MemoryDtos() {
    }

    /**
     * remoteAvailable is filled from whether recipientFingerprint is non-empty, and recallMode
     * holds the enum constant's name.
     */
    public record SettingsResponse(long version, boolean autoSave, boolean autoRecall,
                                   long authorizationRevision,
                                   boolean authorized, boolean remoteAvailable, String recipientFingerprint,
                                   boolean allowSave, boolean allowRecall, Set<MemorySourceRegistry.Channel> channels,
                                   Instant effectiveAt, int retentionDays, int dailyWriteLimit, int dailyQueryLimit,
                                   int policyVersion, String recallMode, RuntimePolicyResponse runtimePolicy) {
    }

    public record RuntimePolicyResponse(long version, int batchSize, int dailyWriteLimit,
                                         int dailyStatusLimit, int dailyRecallLimit) {
    }

    public record SaveRuntimePolicy(long expectedVersion, int batchSize, int dailyWriteLimit,
                                     int dailyStatusLimit, int dailyRecallLimit) {
    }

    public record SaveSettings(long expectedVersion, boolean autoSave, boolean autoRecall) {
    }

    /**
     * The optional numbers, recallMode and the two Boolean flags are boxed, so an omitted field
     * arrives as null. The controller then substitutes 0, RECENT_DAYS or false.
     */
    public record Authorize(long expectedRevision, String recipientFingerprint, boolean allowSave,
                            boolean allowRecall, Set<MemorySourceRegistry.Channel> channels, Integer retentionDays,
                            Integer dailyWriteLimit, Integer dailyQueryLimit, Integer policyVersion,
                            String recallMode, Boolean continuousProcessing,
                            Boolean acknowledgeSourceImpact, boolean confirmed, String requestId) {
    }

    /**
     * Usage counters for one day, next to the matching limits; day is a string rather than a date
     * type.
     */
    public record UsageResponse(String day, int writeCalls, int legacyCombinedQueries,
                                int statusCalls, int recallCalls,
                                int writeLimit, int statusLimit, int recallLimit) {
    }

    /**
     * operations and skippedToday map string keys to counts, and pauseReasons lists reasons as
     * strings.
     */
    public record StatusResponse(long sourceTotal, long sourceActive,
                                 Map<String, Long> operations, Instant oldestPendingAt,
                                 List<String> pauseReasons, UsageResponse usage,
                                 Map<String, Long> skippedToday) {
    }

    public record Revoke(long expectedRevision, String requestId) {
    }

    public record AuthorizationResponse(long revision, Instant effectiveAt) {
    }

    public record ConnectionTestResponse(String status, boolean configured, boolean secureTransport,
                                         boolean reachable, boolean ready, String apiVersion,
                                         boolean contractFieldsPresent, boolean dataOperationsReady,
                                         boolean credentialConfigured, String message) {
    }

    /**
     * Tracks the remote cleanup steps for a source: document, facts, known child tasks and parent.
     * childDeletionsRecorded counts against knownChildTasks.
     */
    public record CleanupProgress(boolean documentDeletionRecorded, boolean factsClearanceRecorded,
                                  int knownChildTasks, int childDeletionsRecorded,
                                  boolean parentDeletionRecorded) {
    }

    public record DocumentResponse(String id, long version, Instant occurredAt, String channel, String state,
                                   String syncState, String deletionState, boolean corrected, String operationId,
                                   CleanupProgress cleanupProgress) {
    }

    /**
     * nextCursor is a string that is sent back as the cursor query parameter to read the following
     * page.
     */
    public record DocumentPage(List<DocumentResponse> items, String nextCursor) {
    }

    public record DocumentDetail(DocumentResponse document, String originalStatus, String originalText,
                                 String correctedText, String correctionStatus) {
    }

    /**
     * toString hides every component, so the record's string form never shows the corrected text
     * or request id.
     */
    public record Correct(long expectedVersion, String correctedText, boolean confirmed, String requestId) {
        @Override
        public String toString() {
            return "Correct{content=REDACTED}";
        }
    }

    public record DeleteDocument(long expectedVersion, boolean confirmed, String requestId) {
    }

    /**
     * retryAllowed tells clients whether the retry endpoint applies to this operation.
     */
    public record OperationResponse(String id, String sourceId, String kind, long version, String state,
                                    Instant updatedAt, boolean retryAllowed, CleanupProgress cleanupProgress) {
    }
}
