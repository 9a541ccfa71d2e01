/*
 * Runs the app with screen capture enabled against an LlmStandIn and a TavilyStandIn, plus a shell
 * script that runs the agent-desktop stub with a state file under the temporary root. Tests that
 * need desktop control call enable first and so set their own state instead of relying on test
 * order. Chat turns go through the stream endpoint; turns that pause are resumed in-process
 * through AgentService.autoApproveAndResume, and their events are drained from the session queue.
 * The materials tests pull file ids out of streams and listings by regex and then walk the
 * materials API.
 */
package sollenor.agent.network.material;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.agents.agent.AgentImages;
import sollenor.agent.agents.agent.AgentService;
import sollenor.agent.agents.agent.event.AgentStreamEvent;
import sollenor.agent.agents.material.ReplyImages;
import sollenor.agent.agents.tool.AgentToolModule;
import sollenor.agent.network.desktop.DesktopControlTool;
import sollenor.agent.network.StandInConfig;
import sollenor.stubs.llm.LlmStandIn;
import sollenor.stubs.tavily.TavilyStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.agentscope.core.agent.RuntimeContext;
import io.agentscope.core.message.TextBlock;
import io.agentscope.core.tool.Tool;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Desktop control, chat materials and the image tools, through the real app and its stand-ins. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "sollenor.screen-capture.enabled=true")
class DesktopAndMaterialJobsTest {

    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    @TempDir
    static Path root;

    static LlmStandIn llm;
    static TavilyStandIn tavily;
    static Path cli;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        llm = LlmStandIn.start(0);
        tavily = TavilyStandIn.start(0);
        StandInConfig.write(root, llm.baseUrl(), true, null);
        cli = root.resolve("agent-desktop");
        // The script sets AGENT_DESKTOP_STATE to a file under the root and passes every argument
        // on; the stub's path is resolved against the working directory at startup.
        Files.writeString(cli, "#!/bin/sh\nAGENT_DESKTOP_STATE='%s' exec '%s' \"$@\"\n".formatted(
                root.resolve("desktop.properties"), Path.of("../stubs/agent-desktop").toAbsolutePath()));
        cli.toFile().setExecutable(true);
        registry.add("sollenor.storage.root", root::toString);
        registry.add("sollenor.tavily.base-url", tavily::baseUrl);
        registry.add("sollenor.tavily.api-key", () -> "tvly-test");
    }

    @AfterAll
    static void stop() {
        llm.close();
        tavily.close();
    }

    @TestConfiguration
    static class Tools {
        @Bean
        AgentToolModule replyPicture() {
            return new AgentToolModule() {
                // Read-only, so it runs without approval; it adds the image to the reply through
                // the turn's RuntimeContext.
                @Tool(name = "reply_picture", description = "Replies with a picture", readOnly = true)
                public String reply(RuntimeContext context) {
                    ReplyImages.require(context).add(AgentImages.parse(PNG), "a dot", "https://images.example.org/dot.png");
                    return "added";
                }
            };
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    AgentService agentService;

    @Autowired
    DesktopControlTool desktopTool;

    @Test
    void desktopControlSettingsAreSavedBesideTheModelSettings() throws IOException {
        // A PUT that gives only cliPath "x" is refused with 400.
        assertThat(exchange(HttpMethod.PUT, "/agent/desktop-control", Map.of("cliPath", "x")).getStatusCode().value())
                .isEqualTo(400);
        // Spaces around cliPath are trimmed in the stored value.
        assertThat(exchange(HttpMethod.PUT, "/agent/desktop-control", Map.of("enabled", false, "cliPath", " " + cli + " "))
                .getBody()).contains("\"enabled\":false", "\"cliPath\":\"" + cli + "\"");
        assertThat(rest.getForObject("/agent/desktop-control", String.class)).contains("\"enabled\":false");
        // The desktop settings are written into the same config.json that holds the providers
        // section.
        assertThat(Files.readString(root.resolve("config.json"))).contains("providers", "desktopControl");
        // While control is disabled, the desktop tool answers with a refusal instead of running.
        assertThat(chat(Map.of("message", "please desktop_status"))).contains("电脑桌面操控尚未开启");
        // Another site's page may not change these settings; a page served from this machine may.
        assertThat(preflight("https://foreign.example").getStatusCode().value()).isEqualTo(403);
        // The allowed origin is echoed back in the preflight reply.
        assertThat(preflight("http://localhost:5173").getHeaders().getAccessControlAllowOrigin()).isEqualTo("http://localhost:5173");
    }

    @Test
    void checkRunsTheCliStatusCommand() {
        enable(cli.toString());
        // The check runs the script's status command and reports what the stub returns.
        assertThat(rest.getForObject("/agent/desktop-control/check", String.class))
                .contains("\"available\":true", "\"version\":\"0.1.0-stand-in\"", "\"accessibilityState\":\"granted\"");
        // A path that does not exist makes the check report available false with a message that
        // the path cannot be started.
        enable(root.resolve("missing").toString());
        assertThat(rest.getForObject("/agent/desktop-control/check", String.class))
                .contains("\"available\":false", "无法启动配置的 agent-desktop 路径");
    }

    @Test
    void permissionRequestsAreOnlyForMacos() {
        assertThat(exchange(HttpMethod.POST, "/agent/desktop-control/request-permission", null).getBody())
                .contains("\"triggered\":false", "\"guideState\":\"unsupported\"");
    }

    @Test
    void desktopToolsReadAtOnceAndWriteAfterApproval() throws Exception {
        enable(cli.toString());
        // Even this tool pauses for approval; once approved, the call fails because its required
        // action argument is missing.
        String paused = chat(Map.of("message", "please desktop_window"));
        assertThat(paused).contains("event:permission").doesNotContain("event:tool_result");
        assertThat(approve(paused)).anySatisfy(event -> assertThat(event).isInstanceOfSatisfying(
                AgentStreamEvent.ToolResult.class, result -> assertThat(result.output()).contains("缺少必填参数：action")));

        // Calling the tool bean directly skips chat and approval; the first output block is text
        // holding a window id that starts with "w".
        assertThat(desktopTool.window(new DesktopControlTool.WindowRequest("launch", "Notes",
                "https://example.org/?a=1&b=2", null, null, null, null, null, null), null).getOutput().getFirst())
                .extracting(block -> ((TextBlock) block).getText()).asString()
                .contains("\"windowId\":\"w");
        // The app list shows the window launched in the step above, so the stub's state carries
        // over between calls.
        assertThat(chat(Map.of("message", "please desktop_apps"))).contains("event:tool_result", "Notes - https://example.org/?a=1&b=2");
    }

    @Test
    void aChatImageIsArchivedListedServedAndDeleted() {
        String reply = chat(Map.of("message", "look", "images", List.of(Base64.getEncoder().encodeToString(PNG))));
        String sessionId = find(reply, "\"sessionId\":\"([^\"]+)\"");
        // The listing asks for 500 items, yet the reply reports a limit of 100.
        String list = rest.getForObject("/agent/materials?sessionId=" + sessionId + "&subType=png&limit=500", String.class);
        assertThat(list).contains("\"total\":1", "\"limit\":100", "\"category\":\"IMAGE\"", "chat-image-");
        // File ids are 32 lowercase hex characters.
        String fileId = find(list, "\"fileId\":\"([a-f0-9]{32})\"");

        assertThat(rest.getForObject("/agent/materials/summary", String.class)).contains("\"IMAGE\":", "\"PNG\":");
        assertThat(rest.getForObject("/agent/materials/" + fileId, String.class)).contains(sessionId);
        // download=true returns the exact bytes that were sent, with an attachment disposition.
        ResponseEntity<byte[]> content = rest.getForEntity("/agent/materials/" + fileId + "/content?download=true", byte[].class);
        assertThat(content.getBody()).isEqualTo(PNG);
        assertThat(content.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).startsWith("attachment");

        // After the delete, both the metadata and the content requests get 400.
        assertThat(exchange(HttpMethod.DELETE, "/agent/materials/" + fileId, null).getStatusCode().value()).isEqualTo(200);
        assertThat(rest.getForEntity("/agent/materials/" + fileId, String.class).getStatusCode().value()).isEqualTo(400);
        assertThat(rest.getForEntity("/agent/materials/" + fileId + "/content", String.class).getStatusCode().value())
                .isEqualTo(400);
        // A date range whose from date is after its to date is refused.
        assertThat(rest.getForEntity("/agent/materials?from=2030-01-02&to=2030-01-01", String.class)
                .getStatusCode().value()).isEqualTo(400);
    }

    @Test
    void replyImagesAreArchivedAndNamedInTheReply() {
        String reply = chat(Map.of("message", "please reply_picture"));
        assertThat(reply).contains("\"title\":\"a dot\"", "\"url\":\"https://images.example.org/dot.png\"");
        // Takes the fileId of the first image in the reply's images array; the brackets are
        // escaped because they are regex syntax.
        String fileId = find(reply, "\"images\":\\[\\{\"fileId\":\"([a-f0-9]{32})\"");
        // Images added by a tool are stored under an agent-image- name, while user uploads use
        // chat-image-.
        assertThat(rest.getForObject("/agent/materials/" + fileId, String.class)).contains("agent-image-");
    }

    @Test
    void webImageSearchFindsCandidatesButDownloadsOnlyFromPublicHosts() throws Exception {
        String paused = chat(Map.of("message", "please web_image_search"));
        // Once approved, the search reports that it found no public image it could download.
        assertThat(approve(paused)).anySatisfy(event -> assertThat(event).isInstanceOfSatisfying(
                AgentStreamEvent.ToolResult.class, result -> assertThat(result.output()).contains("本次没有找到可下载的公开图片")));
    }

    @Test
    void screenCaptureIsRefusedWithoutAGraphicDesktop() throws Exception {
        // Skipped when DISPLAY is set, since the refusal is only expected where no display exists.
        Assumptions.assumeTrue(System.getenv("DISPLAY") == null);
        String paused = chat(Map.of("message", "please capture_screen"));
        assertThat(approve(paused)).anySatisfy(event -> assertThat(event).isInstanceOfSatisfying(
                AgentStreamEvent.ToolResult.class, result -> assertThat(result.output()).contains("图形桌面")));
    }

    private void enable(String cliPath) {
        assertThat(exchange(HttpMethod.PUT, "/agent/desktop-control", Map.of("enabled", true, "cliPath", cliPath))
                .getStatusCode().value()).isEqualTo(200);
    }

    /**
     * An OPTIONS request carrying Origin and Access-Control-Request-Method forms a CORS preflight
     * for the settings PUT.
     */
    private ResponseEntity<String> preflight(String origin) {
        HttpHeaders headers = new HttpHeaders();
        headers.setOrigin(origin);
        headers.setAccessControlRequestMethod(HttpMethod.PUT);
        return rest.exchange("/agent/desktop-control", HttpMethod.OPTIONS, new HttpEntity<>(headers), String.class);
    }

    private List<AgentStreamEvent> approve(String pausedStream) throws InterruptedException {
        var session = agentService.autoApproveAndResume(find(pausedStream, "\"sessionId\":\"([^\"]+)\""),
                find(pausedStream, "\"approvalId\":\"([^\"]+)\""));
        List<AgentStreamEvent> events = new ArrayList<>();
        AgentStreamEvent event;
        do {
            // Each poll waits up to 20 s; a timeout adds null to the list and ends the loop, and
            // otherwise the loop ends at the first terminal event.
            event = session.queue().poll(20, TimeUnit.SECONDS);
            events.add(event);
        } while (event != null && !event.isTerminal());
        return events;
    }

    /**
     * Returns group 1 of the first match, and on a miss fails with both the regex and the text.
     */
    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertThat(matcher.find()).as("%s in %s", regex, text).isTrue();
        return matcher.group(1);
    }

    private String chat(Map<String, Object> body) {
        ResponseEntity<String> response = exchange(HttpMethod.POST, "/agent/chat/stream", body);
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        return response.getBody();
    }

    /**
     * Every call sends JSON with the generation header, including those whose body is null.
     */
    private ResponseEntity<String> exchange(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Agent-Generation", "0");
        return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
    }
}
