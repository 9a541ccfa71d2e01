/*
 * Erases one remote write and proves the erasure, journaling each step in the operation repository
 * before or after the matching HTTP call so a later run resumes where the last one stopped. The
 * order is fixed: confirm the parent operation reached a terminal state, require 1 to 32 finished
 * child operations, delete and re-read the document, confirm no facts remain for it, delete each
 * child operation, then the parent. Any unexpected status or body returns UNKNOWN without rolling
 * back recorded steps; VERIFIED is returned only once the parent operation is reported not_found.
 */
package sollenor.agent.network.memory.client;

import sollenor.agent.network.memory.client.HindsightHttpTransport.Reply;
import sollenor.agent.network.memory.repository.MemoryRemoteOperationRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

final class HindsightDocumentCleanup {

    private final HindsightHttpTransport http;

    private final MemoryRemoteOperationRepository repository;

    private final URI endpoint;

    private final String token;

    /**
     * Maps a space id to the remote bank id; the short constructor uses "ra-" plus the space, so
     * space "s1" targets bank "ra-s1".
     */
    private final Function<String, String> bank;

    HindsightDocumentCleanup(HindsightHttpTransport http, MemoryRemoteOperationRepository repository, URI endpoint,
            String token) {
        this(http, repository, endpoint, token, space -> "ra-" + space);
    }

    HindsightDocumentCleanup(HindsightHttpTransport http, MemoryRemoteOperationRepository repository, URI endpoint,
            String token, Function<String, String> bank) {
        this.http = http;
        this.repository = repository;
        this.endpoint = endpoint;
        this.token = token;
        this.bank = bank;
    }

    MemoryRemoteGateway.DeletionResult clean(MemoryRemoteGateway.Target target, long deadline) throws IOException,
            InterruptedException {
        String id = target.operationId();
        // The caller is expected to have recorded this operation; a missing record throws
        // NoSuchElementException.
        MemoryRemoteOperationRepository.Operation operation = repository.operation(target).orElseThrow();
        if (operation.parentDeleted()) {
            return MemoryRemoteGateway.DeletionResult.VERIFIED;
        }
        // Only polled before the parent delete is requested, since afterwards the server may
        // already report the operation as gone.
        if (!operation.parentRequested()) {
            Reply response = call("GET", target, "operations/" + id + "?include_payload=false", deadline);
            if (response.status() != 200) {
                return MemoryRemoteGateway.DeletionResult.UNKNOWN;
            }
            MemoryWriteGateway.Outcome state = HindsightOperationStatus.observeKnownCleanup(response.body(), target, repository);
            if (state != MemoryWriteGateway.Outcome.SUCCEEDED && state != MemoryWriteGateway.Outcome.FAILED) {
                return MemoryRemoteGateway.DeletionResult.UNKNOWN;
            }
            // Re-read because observeKnownCleanup may have updated the stored flags, including
            // terminalSeen.
            operation = repository.operation(target).orElseThrow();
        }
        if (!operation.terminalSeen()) {
            return MemoryRemoteGateway.DeletionResult.UNKNOWN;
        }
        List<MemoryRemoteOperationRepository.Child> children = repository.children(id);
        // An empty child list, more than 32 children or any child not completed or failed means
        // the write is not settled enough to erase.
        if (children.isEmpty() || children.size() > 32
                || children.stream().anyMatch(child -> !Set.of("completed", "failed").contains(child.status()))) {
            return MemoryRemoteGateway.DeletionResult.UNKNOWN;
        }
        if (!operation.documentDeleted()) {
            String document = "documents/" + target.documentId();
            Reply before = call("GET", target, document, deadline);
            // A 404 counts as gone only if a document delete was recorded earlier; otherwise the
            // document may never have existed under this bank.
            boolean absent = before.status() == 404 && operation.documentRequested();
            if (!absent) {
                // The document must belong to this target: its id and bank_id must match, so a
                // document with the same id in another bank is not deleted.
                if (before.status() != 200 || !target.documentId().equals(before.body().path("id").asText())
                        || !bank.apply(target.spaceId()).equals(before.body().path("bank_id").asText())) {
                    return MemoryRemoteGateway.DeletionResult.UNKNOWN;
                }
                // Recorded before the DELETE so a crash after the request lets the next run accept
                // a 404 as this delete's result.
                repository.step(id, MemoryRemoteOperationRepository.Step.DOCUMENT_REQUESTED);
                Reply deleted = call("DELETE", target, document, deadline);
                if (deleted.status() != 200 || !success(deleted.body(), "document_id", target.documentId())) {
                    return MemoryRemoteGateway.DeletionResult.UNKNOWN;
                }
                // A successful delete reply is not trusted alone; the document must then read back
                // as 404.
                absent = call("GET", target, document, deadline).status() == 404;
            }
            if (!absent) {
                return MemoryRemoteGateway.DeletionResult.UNKNOWN;
            }
            repository.step(id, MemoryRemoteOperationRepository.Step.DOCUMENT_DELETED);
        }
        // Asks for one fact with this document id; the check passes only when items is an empty
        // array and total is the integer 0.
        Reply facts = call("GET", target, "memories/list?document_id=" + target.documentId() + "&limit=1&offset=0", deadline);
        if (facts.status() != 200 || !facts.body().path("items").isArray() || !facts.body().path("items").isEmpty()
                || !facts.body().path("total").isIntegralNumber() || facts.body().path("total").asLong() != 0L) {
            return MemoryRemoteGateway.DeletionResult.UNKNOWN;
        }
        // Re-checked here because a run that skipped the delete block relies on a recorded step,
        // not a fresh read.
        if (call("GET", target, "documents/" + target.documentId(), deadline).status() != 404) {
            return MemoryRemoteGateway.DeletionResult.UNKNOWN;
        }
        repository.step(id, MemoryRemoteOperationRepository.Step.FACTS_CHECKED);
        // Children are re-read so flags written by earlier runs are seen; deleted children are
        // skipped.
        for (MemoryRemoteOperationRepository.Child child : repository.children(id)) {
            if (child.deleted()) {
                continue;
            }
            if (child.deleteRequested() && absentOperation(target, child.id(), deadline)) {
                repository.child(id, child.id(), true);
                continue;
            }
            // Records the delete request with deleted=false before sending it, so a retry can
            // detect an already finished delete.
            repository.child(id, child.id(), false);
            Reply removed = call("DELETE", target, "operations/" + child.id() + "/delete", deadline);
            if (removed.status() != 200 || !success(removed.body(), "operation_id", child.id())
                    || !absentOperation(target, child.id(), deadline)) {
                return MemoryRemoteGateway.DeletionResult.UNKNOWN;
            }
            repository.child(id, child.id(), true);
        }
        operation = repository.operation(target).orElseThrow();
        // If an earlier run already requested the parent delete and it is gone, the result is
        // verified without a second DELETE.
        if (operation.parentRequested() && absentOperation(target, id, deadline)) {
            repository.step(id, MemoryRemoteOperationRepository.Step.PARENT_DELETED);
            return MemoryRemoteGateway.DeletionResult.VERIFIED;
        }
        repository.step(id, MemoryRemoteOperationRepository.Step.PARENT_REQUESTED);
        Reply parent = call("DELETE", target, "operations/" + id + "/delete", deadline);
        if (parent.status() == 200 && success(parent.body(), "operation_id", id) && absentOperation(target, id, deadline)) {
            repository.step(id, MemoryRemoteOperationRepository.Step.PARENT_DELETED);
            return MemoryRemoteGateway.DeletionResult.VERIFIED;
        }
        return MemoryRemoteGateway.DeletionResult.UNKNOWN;
    }

    /**
     * The server reports a deleted operation as status 200 with status "not_found" and the same
     * operation_id, not as an HTTP 404.
     */
    private boolean absentOperation(MemoryRemoteGateway.Target target, String id, long deadline) throws IOException,
            InterruptedException {
        Reply response = call("GET", target, "operations/" + id + "?include_payload=false", deadline);
        return response.status() == 200 && id.equals(response.body().path("operation_id").asText())
                && response.body().path("status").asText().equals("not_found");
    }

    /**
     * success must be a real boolean true, and the echoed id field must equal the expected id.
     */
    private boolean success(JsonNode body, String field, String id) {
        return body.path("success").isBoolean() && body.path("success").asBoolean() && id.equals(body.path(field).asText());
    }

    /**
     * Cleanup requests carry no body and pass a cancel check that always answers false, so only
     * the deadline can cut them short.
     */
    private Reply call(String method, MemoryRemoteGateway.Target target, String path, long deadline) throws IOException,
            InterruptedException {
        return http.request(method, endpoint.resolve("v1/default/banks/" + bank.apply(target.spaceId()) + "/" + path), token,
                null, deadline, () -> false);
    }
}
