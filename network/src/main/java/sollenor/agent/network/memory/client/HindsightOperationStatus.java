package sollenor.agent.network.memory.client;

import sollenor.agent.network.memory.repository.MemoryRemoteOperationRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an operation status reply ({@code operation_id}, {@code status}, {@code child_operations})
 * for the target's operation and stores the snapshot. completed gives SUCCEEDED, failed gives
 * FAILED, pending gives PENDING; anything else, another id or a snapshot the store refuses gives
 * UNKNOWN.
 */
final class HindsightOperationStatus {

    private HindsightOperationStatus() {
    }

    static MemoryWriteGateway.Outcome observe(JsonNode body, MemoryRemoteGateway.Target target,
            MemoryRemoteOperationRepository repository) {
        return read(body, target, repository, false);
    }

    /**
     * For the cleanup, which deletes the children: the reply must list 1 to 32 child operations,
     * or nothing is stored.
     */
    static MemoryWriteGateway.Outcome observeKnownCleanup(JsonNode body, MemoryRemoteGateway.Target target,
            MemoryRemoteOperationRepository repository) {
        return read(body, target, repository, true);
    }

    private static MemoryWriteGateway.Outcome read(JsonNode body, MemoryRemoteGateway.Target target,
            MemoryRemoteOperationRepository repository, boolean childrenRequired) {
        JsonNode listed = body.path("child_operations");
        String status = body.path("status").asText();
        if (!target.operationId().equals(body.path("operation_id").asText())
                || !List.of("pending", "completed", "failed").contains(status)
                || !(listed.isArray() || listed.isNull() || listed.isMissingNode())
                || childrenRequired && (!listed.isArray() || listed.isEmpty() || listed.size() > 32)) {
            return MemoryWriteGateway.Outcome.UNKNOWN;
        }
        List<MemoryRemoteOperationRepository.Child> children = new ArrayList<>();
        for (JsonNode child : listed) {
            String id = child.path("operation_id").asText();
            if (!HindsightHttpAdapter.identifier(id) || !child.path("status").isTextual()) {
                return MemoryWriteGateway.Outcome.UNKNOWN;
            }
            children.add(new MemoryRemoteOperationRepository.Child(id, child.path("status").asText(), false, false));
        }
        boolean terminal = !status.equals("pending");
        if (!repository.observe(target.operationId(), status, children, terminal)) {
            return MemoryWriteGateway.Outcome.UNKNOWN;
        }
        return switch (status) {
            case "completed" -> MemoryWriteGateway.Outcome.SUCCEEDED;
            case "failed" -> MemoryWriteGateway.Outcome.FAILED;
            default -> MemoryWriteGateway.Outcome.PENDING;
        };
    }
}
