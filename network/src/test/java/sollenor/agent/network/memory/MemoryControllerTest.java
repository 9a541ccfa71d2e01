package sollenor.agent.network.memory;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.agents.memory.MemoryRecallPort;
import sollenor.agent.agents.memory.MemorySourcePolicy;
import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageRole;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageStatus;
import sollenor.agent.network.StandInConfig;
import sollenor.stubs.hindsight.HindsightStandIn;
import sollenor.stubs.llm.LlmStandIn;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Memory through the real app against the Hindsight and LLM stand-ins. The factory reset runs
 * first, before any chat turn has used the agent runtime (which would make it wait for a restart);
 * the other tests then work in generation 1.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SuppressWarnings("unchecked")
class MemoryControllerTest {

    /**
     * Static so that the property source below can write config.json into it before the
     * application context starts.
     */
    @TempDir
    static Path root;

    static LlmStandIn llm;

    static HindsightStandIn hindsight;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        llm = LlmStandIn.start(0);
        hindsight = HindsightStandIn.start(0);
        StandInConfig.write(root, llm.baseUrl(), false, null);
        registry.add("sollenor.storage.root", root::toString);
        // A short sync interval lets the worker finish within awaitSynced's polling window.
        registry.add("sollenor.memory.sync-interval", () -> "200ms");
    }

    @AfterAll
    static void stop() {
        llm.close();
        hindsight.close();
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    MemoryRecallPort recall;

    @Autowired
    MemorySourceRegistry registry;

    @Autowired
    SessionCatalogService sessions;

    @Autowired
    TranscriptService transcripts;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    @Order(1)
    void factoryResetDeletesTheRemoteCopyAndVerifiesIt() throws Exception {
        authorized();
        String session = sessions.createDesktopSession().id();
        TranscriptMessageDto question = transcripts.append(session, "t1", MessageRole.USER, "我养了一只叫年糕的猫", MessageStatus.COMPLETED);
        transcripts.append(session, "t1", MessageRole.ASSISTANT, "好的", MessageStatus.COMPLETED);
        // The source is captured straight through the registry instead of through a chat turn, so
        // the reset below still runs before the agent runtime has been used.
        assertThat(registry.capture(new MemorySourceRegistry.Source("local", 0, session, "t1", question.id(),
                question.createdAt(), MemorySourceRegistry.Channel.DESKTOP, MemorySourcePolicy.hash(question.content())))).isPresent();
        // One succeeded sync means exactly this source reached the remote bank; its document id is
        // then checked there directly.
        String document = awaitSynced(1).getFirst().get("id").toString();
        assertThat(remoteDocument(document)).isEqualTo(200);
        // Adds one correction for every source document, so the later count shows that the reset
        // also removes corrections.
        jdbc.update("INSERT INTO memory_correction SELECT id, 1, 'corrected', '2026-01-01T00:00:00Z' FROM memory_source_document");

        // The preview supplies the token and scope version that the reset call must echo back,
        // together with the exact confirmation text.
        Map<String, Object> preview = data(send(HttpMethod.POST, "/agent/reset/preview", null));
        send(HttpMethod.POST, "/agent/reset", Map.of("confirmationToken", preview.get("confirmationToken"),
                "confirmationText", "清除聊天与记忆", "requestId", "r1", "scopeVersion", preview.get("scopeVersion")));
        Map<String, Object> status = null;
        // Polls up to 100 times at 100 ms, about ten seconds; if the status never turns COMPLETED,
        // the assertions below fail against the last status read.
        for (int i = 0; i < 100 && (status == null || !"COMPLETED".equals(status.get("status"))); i++) {
            Thread.sleep(100);
            status = data(send(HttpMethod.GET, "/agent/reset/current", null));
        }
        assertThat(status).containsEntry("generation", 1).containsEntry("remoteStatus", "COMPLETE");
        assertThat(remoteDocument(document)).isEqualTo(404);
        // The reset deletes the sources with their corrections and sync ledger.
        assertThat(jdbc.queryForObject("SELECT (SELECT COUNT(*) FROM memory_source_document) + (SELECT COUNT(*) FROM memory_correction)"
                + " + (SELECT COUNT(*) FROM memory_sync_operation)", Integer.class)).isZero();
        // The reset also withdraws the memory grant, which is why later tests call authorized()
        // first.
        assertThat(data(send(HttpMethod.GET, "/agent/memory/settings", null))).containsEntry("authorized", false);
    }

    @Test
    @Order(2)
    void connectionSettingsAndAuthorizationKeepTheirRules() {
        String trial = "/agent/memory/trial-connection";
        // With acceptTrialRisks false the trial connection is refused outright.
        assertThat(send(HttpMethod.PUT, trial, connect(false, hindsight.baseUrl(), "", false, "c0")).getStatusCode().value()).isEqualTo(400);
        // A token never goes in plain text off this machine; a server without the contract is not saved.
        assertThat(send(HttpMethod.PUT, trial, connect(true, "http://192.0.2.1:9", "secret", true, "c0")).getStatusCode().value()).isEqualTo(400);
        assertThat(send(HttpMethod.PUT, trial, connect(true, llm.baseUrl(), "", false, "c0")).getStatusCode().value()).isEqualTo(409);
        // This tests the connection saved by authorized() in the first test, because the c0
        // attempts above were all refused.
        assertThat(data(send(HttpMethod.POST, "/agent/memory/connection-test", null)))
                .containsEntry("status", "READY").containsEntry("apiVersion", "1.1.0").containsEntry("dataOperationsReady", true);

        Map<String, Object> settings = data(send(HttpMethod.GET, "/agent/memory/settings", null));
        // A recipient fingerprint that does not match the saved connection is a conflict.
        assertThat(send(HttpMethod.POST, "/agent/memory/authorization", authorize("someone-else", 2, "a-x")).getStatusCode().value()).isEqualTo(409);
        // The version sent is current, yet saving is refused, because no grant is in force at this
        // point.
        assertThat(send(HttpMethod.PUT, "/agent/memory/settings", Map.of("expectedVersion", settings.get("version"),
                "autoSave", true, "autoRecall", true)).getStatusCode().value()).isEqualTo(409);
        authorized();
        // expectedVersion 1 moves the policy to version 2, so sending the same body again carries
        // a stale version and gets 409.
        Map<String, Object> policy = Map.of("expectedVersion", 1, "batchSize", 10, "dailyWriteLimit", 50,
                "dailyStatusLimit", 60, "dailyRecallLimit", 70);
        assertThat(data(send(HttpMethod.PUT, "/agent/memory/runtime-policy", policy))).containsEntry("version", 2);
        assertThat(send(HttpMethod.PUT, "/agent/memory/runtime-policy", policy).getStatusCode().value()).isEqualTo(409);
        Map<String, Object> usage = (Map<String, Object>) data(send(HttpMethod.GET, "/agent/memory/status", null)).get("usage");
        assertThat(usage).containsEntry("writeLimit", 50).containsEntry("recallLimit", 70);
    }

    @Test
    @Order(3)
    void aChatTurnIsCapturedSyncedAndRecalled() {
        authorized();
        // The second message is only a fenced code block, so it is counted as skipped rather than
        // captured.
        chat("我在学习弹吉他，每天练半小时");
        chat("```rm -rf /```");
        // The reset cleared the sync ledger, so the succeeded count restarts from 1 here.
        awaitSynced(1);
        MemoryRecallPort.Result found = recall.recall(request("local"));
        assertThat(found.status()).isEqualTo(MemoryRecallPort.Status.SUCCESS);
        assertThat(found.fragments().getFirst().content()).endsWith("我在学习弹吉他，每天练半小时");
        assertThat(found.fragments().getFirst().stillCurrent().getAsBoolean()).isTrue();
        // Code is never captured, only counted; another owner's request is refused.
        assertThat(data(send(HttpMethod.GET, "/agent/memory/status", null))).containsEntry("sourceTotal", 1)
                .containsEntry("skippedToday", Map.of("INELIGIBLE_TEXT", 1));
        // The same query under another owner is refused instead of returning the fragment.
        assertThat(recall.recall(request("someone-else")).status()).isEqualTo(MemoryRecallPort.Status.NOT_AUTHORIZED);
        // A later turn in a new session gets the recalled memory as one earlier message.
        assertThat(chat("吉他怎么练")).contains("Echo: 吉他怎么练 (1 earlier message(s))");
    }

    @Test
    @Order(4)
    void documentsArePagedCorrectedAndDeletedRemotely() {
        authorized();
        // Sources are now the guitar message, the earlier "吉他怎么练" turn and this one, so three
        // syncs are awaited.
        chat("周末我常做红烧肉");
        awaitSynced(3);
        // A first page of one item and then a second page of two from its cursor cover all three
        // documents; the test expects the guitar source first and this dish last.
        Map<String, Object> first = data(send(HttpMethod.GET, "/agent/memory/documents?limit=1", null));
        Map<String, Object> rest = data(send(HttpMethod.GET, "/agent/memory/documents?limit=2&cursor=" + first.get("nextCursor"), null));
        String guitar = ((List<Map<String, Object>>) first.get("items")).getFirst().get("id").toString();
        String dish = ((List<Map<String, Object>>) rest.get("items")).getLast().get("id").toString();
        assertThat(data(send(HttpMethod.GET, "/agent/memory/documents/" + dish, null))).containsEntry("originalText", "周末我常做红烧肉");

        String corrections = "/agent/memory/documents/" + guitar + "/corrections";
        Map<String, Object> corrected = data(send(HttpMethod.POST, corrections, Map.of("expectedVersion", 0,
                "correctedText", "我在学习弹尤克里里", "confirmed", true, "requestId", "k1")));
        assertThat(corrected).containsEntry("state", "SUCCEEDED").containsEntry("kind", "CORRECT");
        // Reusing requestId k1 with a different body conflicts instead of replaying the earlier
        // result.
        assertThat(send(HttpMethod.POST, corrections, Map.of("expectedVersion", 0, "correctedText", "别的",
                "confirmed", true, "requestId", "k1")).getStatusCode().value()).isEqualTo(409);
        // The correction is stored locally only; the remote document is left as it was.
        assertThat(data(send(HttpMethod.GET, "/agent/memory/documents/" + guitar, null)))
                .containsEntry("correctedText", "我在学习弹尤克里里").containsEntry("correctionStatus", "LOCAL_ONLY");

        Map<String, Object> deleted = data(send(HttpMethod.DELETE, "/agent/memory/documents/" + dish,
                Map.of("expectedVersion", 0, "confirmed", true, "requestId", "d1")));
        // The delete is queued as PENDING, so the remote copy still answers 200 until the retry
        // below runs it.
        assertThat(deleted).containsEntry("state", "PENDING");
        assertThat(remoteDocument(dish)).isEqualTo(200);
        String operation = "/agent/memory/operations/" + deleted.get("id");
        assertThat(data(send(HttpMethod.POST, operation + "/retry", null))).containsEntry("state", "SUCCEEDED");
        // Once an operation has succeeded it can no longer be retried.
        assertThat(data(send(HttpMethod.GET, operation, null))).containsEntry("retryAllowed", false);
        assertThat(remoteDocument(dish)).isEqualTo(404);
    }

    @Test
    @Order(5)
    void revokingTheGrantStopsRecallAndSaving() {
        Map<String, Object> settings = data(send(HttpMethod.GET, "/agent/memory/settings", null));
        Map<String, Object> revoke = Map.of("expectedRevision", settings.get("authorizationRevision"), "requestId", "v1");
        Map<String, Object> revoked = data(send(HttpMethod.DELETE, "/agent/memory/authorization", revoke));
        // Sending the same revision and requestId again returns the same response body, so a
        // repeated revoke is a replay rather than a second change.
        assertThat(data(send(HttpMethod.DELETE, "/agent/memory/authorization", revoke))).isEqualTo(revoked);
        assertThat(data(send(HttpMethod.GET, "/agent/memory/settings", null)))
                .containsEntry("authorized", false).containsEntry("autoSave", false).containsEntry("autoRecall", false);
        assertThat(recall.recall(request("local")).status()).isEqualTo(MemoryRecallPort.Status.NOT_AUTHORIZED);
    }

    /** Saves the trial connection (a replay after the first time) and grants save and recall if needed. */
    private void authorized() {
        // Reusing requestId c1 replays the saved connection, so every call after the first returns
        // the same recipient fingerprint.
        String fingerprint = data(send(HttpMethod.PUT, "/agent/memory/trial-connection",
                connect(true, hindsight.baseUrl(), "", false, "c1"))).get("recipientFingerprint").toString();
        Map<String, Object> settings = data(send(HttpMethod.GET, "/agent/memory/settings", null));
        if (!Boolean.TRUE.equals(settings.get("authorized"))) {
            // The revision serves both as expectedRevision and as the requestId suffix, so a grant
            // after a revocation gets a fresh requestId.
            int revision = (Integer) settings.get("authorizationRevision");
            send(HttpMethod.POST, "/agent/memory/authorization", authorize(fingerprint, revision, "a" + revision));
            settings = data(send(HttpMethod.GET, "/agent/memory/settings", null));
        }
        // autoSave and autoRecall are enabled only when off, since a settings write with the
        // current version also bumps the version.
        if (!Boolean.TRUE.equals(settings.get("autoSave"))) {
            data(send(HttpMethod.PUT, "/agent/memory/settings", Map.of("expectedVersion", settings.get("version"),
                    "autoSave", true, "autoRecall", true)));
        }
    }

    private static Map<String, Object> connect(boolean risks, String endpoint, String token, boolean plaintext, String request) {
        // A mutable HashMap is needed because putAll adds further entries after construction.
        Map<String, Object> body = new HashMap<>(Map.of("expectedVersion", 0, "endpoint", endpoint, "token", token,
                "clearToken", false, "processingChain", "stand-in chain", "acceptTrialRisks", risks));
        body.putAll(Map.of("allowPlaintext", plaintext, "requestId", request));
        return body;
    }

    private static Map<String, Object> authorize(String fingerprint, int revision, String request) {
        // Map.of takes at most ten key-value pairs, so the remaining four fields are added
        // afterwards with putAll.
        Map<String, Object> body = new HashMap<>(Map.of("expectedRevision", revision, "recipientFingerprint", fingerprint,
                "allowSave", true, "allowRecall", true, "channels", List.of("DESKTOP"), "retentionDays", 0,
                "dailyWriteLimit", 0, "dailyQueryLimit", 0, "policyVersion", 2, "recallMode", "ALL_AUTHORIZED"));
        body.putAll(Map.of("continuousProcessing", true, "acknowledgeSourceImpact", true, "confirmed", true, "requestId", request));
        return body;
    }

    private static MemoryRecallPort.Request request(String owner) {
        return new MemoryRecallPort.Request(owner, "吉他", 400, 3, MemorySourceRegistry.Channel.DESKTOP, () -> false);
    }

    private String chat(String message) {
        // The chat stream body is read as plain server-sent-event text, and a completed turn must
        // contain the done event.
        String reply = send(HttpMethod.POST, "/agent/chat/stream", Map.of("message", message)).getBody().toString();
        assertThat(reply).contains("event:done");
        return reply;
    }

    /** Waits until the worker has synced this many sources and answers the document list. */
    private List<Map<String, Object>> awaitSynced(int count) {
        // Up to 150 polls at 100 ms, about fifteen seconds; the count must equal the target
        // exactly, so a run that overshoots it also ends in the AssertionError.
        for (int i = 0; i < 150; i++) {
            Map<String, Object> operations = (Map<String, Object>) data(send(HttpMethod.GET, "/agent/memory/status", null)).get("operations");
            if (Integer.valueOf(count).equals(operations.get("SUCCEEDED"))) {
                return (List<Map<String, Object>>) data(send(HttpMethod.GET, "/agent/memory/documents", null)).get("items");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("memory sync did not finish");
    }

    private int remoteDocument(String source) {
        String bank = data(send(HttpMethod.GET, "/agent/memory/trial-connection", null)).get("bankId").toString();
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(hindsight.baseUrl()
                    + "/v1/default/banks/" + bank + "/documents/ra-" + source)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private ResponseEntity<?> send(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (method != HttpMethod.GET) {
            // The generation is read fresh before every write, so after the reset these requests
            // carry generation 1 without the tests tracking it.
            Map<String, Object> current = (Map<String, Object>) rest.getForObject("/agent/reset/current", Map.class).get("data");
            headers.set("X-Agent-Generation", current.get("generation").toString());
        }
        // Chat responses are server-sent events, so they are read as text; every other endpoint
        // answers a JSON map.
        Class<?> type = path.startsWith("/agent/chat") ? String.class : Map.class;
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }

    private static Map<String, Object> data(ResponseEntity<?> response) {
        // The response body becomes the assertion description, so a non-200 failure shows what the
        // server sent.
        assertThat(response.getStatusCode().value()).as(String.valueOf(response.getBody())).isEqualTo(200);
        return (Map<String, Object>) ((Map<String, Object>) response.getBody()).get("data");
    }
}
