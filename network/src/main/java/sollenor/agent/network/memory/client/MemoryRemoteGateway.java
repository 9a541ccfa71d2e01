package sollenor.agent.network.memory.client;

/**
 * Deletes a remembered document at the remote recipient and proves it is gone. An empty or null
 * fingerprint means no recipient is configured.
 */
public interface MemoryRemoteGateway {

    String recipientFingerprint();

    DeletionResult deleteAndVerify(Target target);

    record Target(String spaceId, String documentId, String recipientFingerprint, String operationId) {
    }

    enum DeletionResult {
        VERIFIED, FAILED, UNKNOWN
    }
}
