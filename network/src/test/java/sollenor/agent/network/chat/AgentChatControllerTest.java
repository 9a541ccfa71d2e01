/*
 * Exercises the chat stream endpoint end to end on a random port. Static setup starts an
 * LlmStandIn on a free port, writes its model config under a temporary root and points storage
 * there, so every test shares one backend and one model server. A test configuration adds a tool
 * module with one read-only tool and one tool without that flag, so tests can cover both a direct
 * run and an approval pause. Each test posts JSON through post or chat and reads the whole
 * streamed reply as one string, pulling ids out with regexes. The transcript and session catalog
 * services are read directly to check what was stored.
 */
package sollenor.agent.network.chat;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageStatus;
import sollenor.agent.agents.tool.AgentToolModule;
import sollenor.agent.network.StandInConfig;
import sollenor.stubs.llm.LlmStandIn;

import java.nio.file.Path;
import java.util.Map;

import io.agentscope.core.tool.Tool;
import io.agentscope.core.tool.ToolParam;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentChatControllerTest {

    @TempDir
    static Path root;

    static LlmStandIn llm;

    /**
     * This runs while the test context is being prepared, so the model server and the config file
     * exist before the app reads its settings; port 0 asks for any free port.
     */
    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        llm = LlmStandIn.start(0);
        StandInConfig.write(root, llm.baseUrl(), false, null);
        registry.add("sollenor.storage.root", root::toString);
    }

    /**
     * Closes the shared model server once every test in the class has run.
     */
    @AfterAll
    static void stop() {
        llm.close();
    }

    @TestConfiguration
    static class Tools {
        @Bean
        AgentToolModule weather() {
            return new AgentToolModule() {
                // Marked read-only, so a turn that names it runs it at once. The result counts the
                // letters of the city, so "Paris" gives "sunny in 5 letters"; the test checks only
                // the prefix.
                @Tool(name = "lookup_weather", description = "Weather of a city", readOnly = true)
                public String lookup(@ToolParam(name = "city", description = "city") String city) {
                    return "sunny in " + city.length() + " letters";
                }

                // Without the read-only flag, a turn naming this tool pauses for approval before
                // it runs.
                @Tool(name = "send_note", description = "Sends a note")
                public String send(@ToolParam(name = "text", description = "text") String text) {
                    return "note sent";
                }
            };
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    TranscriptService transcripts;

    @Autowired
    SessionCatalogService sessions;

    @Test
    void chatStreamsTheReplyAndTheNextTurnSeesTheFirst() {
        String first = chat(Map.of("message", "hello there"));
        assertThat(first).contains("event:text").contains("Echo: hello there");
        // (?s) lets .* span line breaks, and the greedy leading .* makes the capture take the last
        // sessionId in the stream; if none is found, the whole text comes back unchanged.
        String sessionId = first.replaceAll("(?s).*\"sessionId\":\"([^\"]+)\".*", "$1");

        String second = chat(Map.of("sessionId", sessionId, "message", "again"));
        // "2 earlier message(s)" counts the first user message and its echoed reply, which is the
        // stored history this turn sees.
        assertThat(second).contains("event:done").contains("Echo: again (2 earlier message(s))");
        assertThat(transcripts.list(sessionId)).extracting(message -> message.content())
                .containsExactly("hello there", "Echo: hello there", "again", "Echo: again (2 earlier message(s))");
        // The session preview follows the latest user message, not the model's reply.
        assertThat(sessions.listActive().getFirst().preview()).isEqualTo("again");
    }

    @Test
    void aTurnNamingARegisteredToolRunsIt() {
        String reply = chat(Map.of("message", "please lookup_weather for Paris"));
        assertThat(reply).contains("event:tool_call").contains("event:tool_result")
                .contains("Tool lookup_weather returned: \\\"sunny in");
    }

    @Test
    void aToolThatChangesThingsWaitsForApprovalThenResumesOrEnds() {
        String paused = chat(Map.of("message", "please send_note now"));
        assertThat(paused).contains("event:permission").contains("send_note").doesNotContain("note sent");
        String sessionId = paused.replaceAll("(?s).*\"sessionId\":\"([^\"]+)\".*", "$1");
        String approvalId = paused.replaceAll("(?s).*\"approvalId\":\"([^\"]+)\".*", "$1");
        // Approving resumes the paused turn, and the rest of the turn streams back in this
        // response's body.
        String resumed = approval(approvalId + "/approve?sessionId=" + sessionId).getBody();
        assertThat(resumed).contains("event:done").contains("Tool send_note returned: \\\"note sent\\\"");
        // An approval id can be used only once; approving it a second time is answered with 400.
        assertThat(approval(approvalId + "/approve?sessionId=" + sessionId).getStatusCode().value()).isEqualTo(400);

        String again = chat(Map.of("sessionId", sessionId, "message", "please send_note again"));
        String refused = again.replaceAll("(?s).*\"approvalId\":\"([^\"]+)\".*", "$1");
        // Rejecting ends the turn as CANCELLED, and the last transcript entry carries that status.
        assertThat(approval(refused + "/reject?sessionId=" + sessionId).getBody()).contains("\"status\":\"CANCELLED\"");
        assertThat(transcripts.list(sessionId).getLast().status()).isEqualTo(MessageStatus.CANCELLED);
    }

    @Test
    void badRequestsAreRefusedWithTheirStatus() {
        int before = sessions.listActive().size();
        // A blank message is refused with 400, and the unchanged session count shows that no
        // session was created for it.
        assertThat(post(Map.of("message", " ")).getStatusCode().value()).isEqualTo(400);
        assertThat(sessions.listActive()).hasSize(before);
        assertThat(post(Map.of("sessionId", "no-such-session", "message", "hi")).getStatusCode().value()).isEqualTo(400);
        // A message just over 17 MiB of characters gets 413 instead of a plain 400.
        assertThat(post(Map.of("message", "x".repeat(17 * 1024 * 1024 + 1))).getStatusCode().value()).isEqualTo(413);
    }

    /**
     * Asserts 200, so callers only ever receive the body of a successful stream.
     */
    private String chat(Map<String, String> body) {
        ResponseEntity<String> response = post(body);
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        return response.getBody();
    }

    /**
     * Sends no body, only the same X-Agent-Generation header that the chat posts carry.
     */
    private ResponseEntity<String> approval(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Agent-Generation", "0");
        return rest.postForEntity("/agent/chat/approvals/" + path, new HttpEntity<>(headers), String.class);
    }

    /**
     * Returns the response without checking its status, so the bad-request test can read the code.
     */
    private ResponseEntity<String> post(Map<String, String> body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Agent-Generation", "0");
        return rest.postForEntity("/agent/chat/stream", new HttpEntity<>(body, headers), String.class);
    }
}
