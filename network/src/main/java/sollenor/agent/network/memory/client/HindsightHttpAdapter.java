/*
 * Client for a remote memory service that writes, recalls and erases memories over HTTP, with a
 * repository journaling each write operation. submit validates a write, records it with a content
 * hash and posts it asynchronously; query and deleteAndVerify later read its status or hand the
 * erasure to HindsightDocumentCleanup, which shares the transport, endpoint, token and bank
 * mapping. Every target must carry the fingerprint computed from the connection settings, so
 * targets made under other settings are rejected. Failures, interrupts and unexpected replies map
 * to UNKNOWN, an empty recall list or UNKNOWN deletion instead of exceptions.
 */
package sollenor.agent.network.memory.client;

import sollenor.agent.agents.memory.MemorySourcePolicy;
import sollenor.agent.network.memory.client.HindsightHttpTransport.Reply;
import sollenor.agent.network.memory.repository.MemoryRemoteOperationRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.slf4j.LoggerFactory;

public final class HindsightHttpAdapter implements MemoryWriteGateway, MemoryRecallGateway, MemoryRemoteGateway, AutoCloseable {

    private final HindsightHttpTransport http;

    private final MemoryRemoteOperationRepository operations;

    private final ObjectMapper mapper;

    private final URI endpoint;

    private final String token;

    /**
     * Derived from endpoint, processing chain, contract version, a hash of the token, trial mode
     * and chosen bank; any change to these yields a different value.
     */
    private final String fingerprint;

    private final HindsightDocumentCleanup cleanup;

    private final boolean trial;

    private final String selectedBankId;

    /**
     * Spaces whose bank was created in this process; concurrent so parallel submits can read and
     * add without locking.
     */
    private final Set<String> initializedSpaces = ConcurrentHashMap.newKeySet();

    public HindsightHttpAdapter(URI endpoint, String token, String processingChain,
            MemoryRemoteOperationRepository operations, ObjectMapper mapper) {
        this(endpoint, token, processingChain, operations, mapper, null);
    }

    HindsightHttpAdapter(URI endpoint, String token, String processingChain,
            MemoryRemoteOperationRepository operations, ObjectMapper mapper, HindsightHttpTransport transport) {
        this(endpoint, token, processingChain, operations, mapper, transport, false, false);
    }

    public static HindsightHttpAdapter forTrial(URI endpoint, String token, String processingChain,
            MemoryRemoteOperationRepository operations, ObjectMapper mapper, boolean allowPlaintext) {
        return new HindsightHttpAdapter(endpoint, token, processingChain, operations, mapper, null,
                allowPlaintext, true);
    }

    private HindsightHttpAdapter(URI endpoint, String token, String processingChain,
            MemoryRemoteOperationRepository operations, ObjectMapper mapper, HindsightHttpTransport transport,
            boolean allowPlaintext, boolean trial) {
        this(endpoint, token, processingChain, operations, mapper, transport, allowPlaintext, trial, "");
    }

    public static HindsightHttpAdapter forTrial(URI endpoint, String token, String processingChain,
            MemoryRemoteOperationRepository operations, ObjectMapper mapper, boolean allowPlaintext, String bankId) {
        return new HindsightHttpAdapter(endpoint, token, processingChain, operations, mapper, null,
                allowPlaintext, true, bankId);
    }

    private HindsightHttpAdapter(URI endpoint, String token, String processingChain,
            MemoryRemoteOperationRepository operations, ObjectMapper mapper, HindsightHttpTransport transport,
            boolean allowPlaintext, boolean trial, String bankId) {
        // Set first because the bank mapping, the fingerprint and the cleanup helper all read it.
        this.selectedBankId = bankId == null ? "" : bankId;
        if (!this.selectedBankId.isEmpty() && !identifier(this.selectedBankId)) {
            throw new IllegalArgumentException("记忆库 ID 无效");
        }
        this.endpoint = validate(endpoint, token, processingChain, allowPlaintext);
        this.token = token;
        this.operations = operations;
        this.mapper = mapper;
        this.trial = trial;
        // The token enters only as its own hash, so the fingerprint input holds no raw token.
        this.fingerprint = MemorySourcePolicy.hash(this.endpoint + "\n" + processingChain + "\n1.1.0\n"
                + MemorySourcePolicy.hash(token) + (trial ? "\nreal-chat-trial-v1-unverified-erasure" : "")
                + (this.selectedBankId.isEmpty() ? "" : "\nbank=" + this.selectedBankId));
        this.http = transport == null ? new HindsightHttpTransport(mapper) : transport;
        this.cleanup = new HindsightDocumentCleanup(http, operations, this.endpoint, token, this::bank);
    }

    @Override
    public String recipientFingerprint() {
        return fingerprint;
    }

    @Override
    public Outcome submit(Write request, BooleanSupplier cancelled) {
        // Input and a cancel request both give UNKNOWN before anything is recorded or sent.
        if (request == null || !target(request.target()) || !Objects.equals(request.operationId(),
                request.target().operationId()) || request.occurredAt() == null || request.channel() == null
                || !MemorySourcePolicy.eligibleText(request.content()) || cancelled.getAsBoolean()) {
            return Outcome.UNKNOWN;
        }
        // Hash of space, document, time, channel and content, newline-separated, passed to begin
        // with the target.
        String hash = MemorySourcePolicy.hash(request.target().spaceId() + "\n" + request.target().documentId() + "\n"
                + request.occurredAt() + "\n" + request.channel() + "\n" + request.content());
        try {
            // begin returning false means this operation was already recorded, so the stored state
            // is queried instead of posting a second time.
            if (!operations.begin(request.target(), hash)) {
                return query(request.operationId(), request.target(), cancelled);
            }
            long deadline = deadline();
            // Only trial adapters without a fixed bank create per-space banks before writing.
            if (trial && selectedBankId.isEmpty() && !initializeSpace(request.target().spaceId(), deadline, cancelled)) {
                return Outcome.UNKNOWN;
            }
            ObjectNode item = mapper.createObjectNode()
                    .put("content", request.content()).put("timestamp", request.occurredAt().toString())
                    .put("document_id", request.target().documentId()).put("update_mode", "replace");
            item.putObject("metadata").put("source_system", "recordagent").put("role", "user")
                    .put("channel", request.channel().name());
            // The caller's operation id is sent so the server's reply can be matched to the
            // recorded operation.
            ObjectNode body = mapper.createObjectNode().put("async", true).put("operation_id", request.operationId());
            body.putArray("items").add(item);
            Reply response = http.request("POST", uri(request.target().spaceId(), "memories"), token, body, deadline,
                    cancelled);
            JsonNode value = response.body();
            // Accepted only if the reply echoes success and async as true, this bank, exactly one
            // item and the same operation id.
            if (response.status() != 200 || !value.path("success").isBoolean() || !value.path("success").asBoolean()
                    || !value.path("async").isBoolean() || !value.path("async").asBoolean()
                    || !bank(request.target().spaceId()).equals(value.path("bank_id").asText())
                    || !value.path("items_count").isIntegralNumber() || value.path("items_count").asInt() != 1
                    || !request.operationId().equals(value.path("operation_id").asText())
                    || !singleOperation(value.path("operation_ids"), request.operationId())) {
                return Outcome.UNKNOWN;
            }
            // Acknowledged only after all reply checks passed; any earlier return leaves the
            // operation unacknowledged.
            operations.acknowledge(request.operationId());
            return Outcome.ACCEPTED;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // still see the interrupt.
            Thread.currentThread().interrupt();
            return Outcome.UNKNOWN;
        } catch (IOException | RuntimeException failure) {
            return unknown("submit", failure);
        }
    }

    @Override
    public Outcome query(String operationId, Target target, BooleanSupplier cancelled) {
        if (!target(target) || !target.operationId().equals(operationId) || cancelled.getAsBoolean()
                || operations.operation(target).isEmpty()) {
            return Outcome.UNKNOWN;
        }
        try {
            Reply response = http.request("GET", uri(target.spaceId(), "operations/" + operationId + "?include_payload=false"), token,
                    null, deadline(), cancelled);
            if (response.status() != 200) {
                return Outcome.UNKNOWN;
            }
            return HindsightOperationStatus.observe(response.body(), target, operations);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return Outcome.UNKNOWN;
        } catch (IOException | RuntimeException failure) {
            return unknown("query", failure);
        }
    }

    @Override
    public List<Candidate> recall(Query request, Control control) {
        // Queries over 1000 code points, non-positive maxTokens or limit, or a cancel already set
        // return an empty list without a request.
        if (request == null || !identifier(request.spaceId()) || request.query() == null
                || !MemorySourcePolicy.eligibleText(request.query()) || request.query().codePointCount(0, request.query().length()) > 1000
                || request.maxTokens() < 1 || request.limit() < 1 || control.isCancelled()) {
            return List.of();
        }
        ObjectNode body = mapper.createObjectNode().put("query", request.query()).put("budget", "low")
                .put("max_tokens", Math.min(500, request.maxTokens())).put("trace", false);
        body.putArray("types").add("world").add("experience");
        ObjectNode include = body.putObject("include");
        include.putNull("entities");
        include.putNull("chunks");
        include.putNull("source_facts");
        try {
            Reply response = http.request("POST", uri(request.spaceId(), "memories/recall"), token, body,
                    control.deadlineNanos(), control::isCancelled);
            JsonNode rows = response.body().path("results");
            if (response.status() != 200 || !rows.isArray()) {
                return List.of();
            }
            List<Candidate> result = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            int inspected = 0;
            for (JsonNode row : rows) {
                // At most 16 rows are read and at most min(4, limit) kept; with limit 10 the loop
                // stops after 4 accepted rows.
                if (++inspected > 16 || result.size() >= Math.min(4, request.limit()) || control.isCancelled()) {
                    break;
                }
                String type = row.path("type").asText();
                String text = row.path("text").asText();
                String document = row.path("document_id").asText();
                // Rows must be world or experience with a valid document id and eligible text;
                // seen drops repeats of the same document and text.
                if (Set.of("world", "experience").contains(type) && identifier(document)
                        && MemorySourcePolicy.eligibleText(text) && seen.add(document + "\n" + text)) {
                    result.add(new Candidate(text, List.of(document), true));
                }
            }
            // A cancel arriving during parsing discards partial results.
            return control.isCancelled() ? List.of() : List.copyOf(result);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return List.of();
        } catch (IOException | RuntimeException failure) {
            unknown("recall", failure);
            return List.of();
        }
    }

    @Override
    public DeletionResult deleteAndVerify(Target target) {
        if (!target(target) || operations.operation(target).isEmpty()) {
            return DeletionResult.UNKNOWN;
        }
        try {
            // The whole cleanup, possibly many requests, shares one five-second deadline.
            return cleanup.clean(target, deadline());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return DeletionResult.UNKNOWN;
        } catch (IOException | RuntimeException failure) {
            unknown("delete", failure);
            return DeletionResult.UNKNOWN;
        }
    }

    private boolean initializeSpace(String space, long deadline, BooleanSupplier cancelled) throws IOException,
            InterruptedException {
        if (initializedSpaces.contains(space)) {
            return true;
        }
        // At most 64 spaces are cached; beyond that, only spaces already present pass and new ones
        // make submit return UNKNOWN.
        if (initializedSpaces.size() >= 64) {
            return false;
        }
        ObjectNode metadata = mapper.createObjectNode().put("name", "RecordAgent " + space);
        Reply reply = http.request("PUT", endpoint.resolve("v1/default/banks/" + bank(space)), token, metadata,
                deadline, cancelled);
        // The space is cached only when the reply names the expected bank, so a failed PUT is
        // retried on the next submit.
        if (reply.status() == 200 && bank(space).equals(reply.body().path("bank_id").asText())) {
            initializedSpaces.add(space);
            return true;
        }
        return false;
    }

    private boolean target(Target target) {
        // The operation id must be a UUID and the fingerprint must equal this adapter's.
        return target != null && identifier(target.spaceId()) && identifier(target.documentId())
                && fingerprint.equals(target.recipientFingerprint()) && uuid(target.operationId());
    }

    private boolean singleOperation(JsonNode ids, String expected) {
        // A missing or null operation_ids is accepted; otherwise it must hold exactly the expected
        // id.
        return ids.isMissingNode() || ids.isNull() || ids.isArray() && ids.size() == 1 && expected.equals(ids.get(0).asText());
    }

    private URI uri(String space, String suffix) {
        return endpoint.resolve("v1/default/banks/" + bank(space) + "/" + suffix);
    }

    private String bank(String space) {
        // A chosen bank id overrides the per-space "ra-" prefix mapping for every space.
        return selectedBankId.isEmpty() ? "ra-" + space : selectedBankId;
    }

    private long deadline() {
        // Deadline as an absolute System.nanoTime value five seconds ahead, for comparison with
        // later nanoTime readings.
        return System.nanoTime() + Duration.ofSeconds(5).toNanos();
    }

    static boolean identifier(String value) {
        // One to 128 ASCII letters, digits, underscores or hyphens, so the value can sit in a URI
        // path without encoding.
        return value != null && value.matches("[a-zA-Z0-9_-]{1,128}");
    }

    static boolean uuid(String value) {
        try {
            // UUID.fromString is lenient, so the round trip accepts only the canonical lowercase
            // 36-character form; an uppercase UUID fails.
            return value != null && UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private URI validate(URI value, String token, String chain, boolean allowPlaintext) {
        // getPort is -1 when no port is given, so only 0 and values above 65535 are rejected;
        // control characters in token or chain are rejected.
        if (value == null || value.getHost() == null || value.getScheme() == null || value.getRawUserInfo() != null
                || value.getRawQuery() != null || value.getRawFragment() != null || value.getPort() == 0
                || value.getPort() > 65535 || token == null || token.length() > 8192
                || token.chars().anyMatch(c -> c < 32 || c == 127) || chain == null || chain.isBlank()
                || chain.length() > 500 || chain.chars().anyMatch(c -> c < 32 || c == 127)) {
            throw new IllegalArgumentException("记忆服务连接或处理链配置无效");
        }
        boolean secure = value.getScheme().equals("https");
        // Plain http is allowed for loopback hosts; getHost keeps the brackets of an IPv6 literal,
        // so both spellings are listed.
        boolean local = value.getScheme().equals("http")
                && Set.of("127.0.0.1", "[::1]", "::1", "localhost").contains(value.getHost());
        // Other plain http hosts are accepted only when the caller allows it and no token would be
        // sent.
        boolean acceptedPlaintext = allowPlaintext && value.getScheme().equals("http") && token.isEmpty();
        if (!secure && !local && !acceptedPlaintext) {
            throw new IllegalArgumentException("记忆数据连接须使用 HTTPS 或本机 loopback");
        }
        String path = Objects.requireNonNullElse(value.getRawPath(), "");
        if (path.contains("%") || path.contains("..") || path.contains("//")) {
            throw new IllegalArgumentException("记忆服务路径无效");
        }
        return URI.create(value.toString().endsWith("/") ? value.toString() : value + "/");
    }

    private Outcome unknown(String stage, Exception failure) {
        // Logs only the stage and the exception's simple class name, not its message.
        LoggerFactory.getLogger(getClass()).warn("记忆 HTTP 结果未知：stage={},errorType={}", stage, failure.getClass().getSimpleName());
        return Outcome.UNKNOWN;
    }

    @Override
    public void close() {
        http.close();
    }
}
