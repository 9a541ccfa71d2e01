/*
 * Runs the whole backend against a FeishuStandIn and an LlmStandIn. Before the context starts,
 * setup makes a desktop session with a hand-built catalog service and stores a RUNNING task that
 * names it, and the app's start must move that session to the Feishu channel and report the task
 * once as interrupted. Tests post messages through FeishuStandIn as a user and poll what the bot
 * sent with awaitReply, matching on the id of the message replied to. All tests share one context
 * and one config file, so the command test swaps the model with model and restores it in a finally
 * block.
 */
package sollenor.agent.network.feishu;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.dto.SessionChannel;
import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.feishu.service.FeishuTaskStore;
import sollenor.agent.network.StandInConfig;
import sollenor.stubs.feishu.FeishuStandIn;
import sollenor.stubs.llm.LlmStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The Feishu bot from the backend's start, against the Feishu and LLM stand-ins. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FeishuBotTest {

    /**
     * Replies go to this sender; messages from any other sender id get none.
     */
    static final String OWNER = "ou_owner";
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARGDiPwMAHfAD/aAzCYkAAAAASUVORK5CYII=");

    @TempDir
    static Path root;
    static LlmStandIn llm;
    static FeishuStandIn feishu;
    /**
     * Both are set during setup, before the context exists, and are read by the startup test.
     */
    static String desktopSession;
    static String interruptedMessage;

    /** Before the start: a desktop session an older ledger names, in a task that was running when the backend stopped. */
    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws IOException {
        llm = LlmStandIn.start(0);
        feishu = FeishuStandIn.start(0, "cli_test", "secret");
        // Set as a JVM system property, so it stays in force for any later context in the same JVM
        // until it is set again.
        System.setProperty("lark.channel.domain", feishu.baseUrl());
        model(llm.baseUrl());
        // Built by hand on the same root, so the app later finds this session in its own catalog.
        desktopSession = new SessionCatalogService(new AgentStorageProperties(root), new CurrentUserProvider("local"),
                Clock.systemUTC()).createDesktopSession().id();
        interruptedMessage = feishu.postText(OWNER, "before the restart");
        // The store's directory and the task id come from stableId over the app id, the user and
        // the message id, giving the app the same keys when it looks them up; try-with-resources
        // closes the store before the app opens that directory.
        try (FeishuTaskStore store = new FeishuTaskStore(root.resolve("feishu").resolve(FeishuTaskStore.stableId("cli_test:local")))) {
            store.accept(FeishuTaskStore.Task.builder().id(FeishuTaskStore.stableId("cli_test:local:" + interruptedMessage))
                    .conversation("c1").chatId("chat").replyTo(interruptedMessage).senderId(OWNER).runId("r1").turnId("r1")
                    .input("before the restart").state(FeishuTaskStore.Execution.RUNNING).acceptedAt(1)
                    .sessionId(desktopSession).build(), 5, 1);
        }
        registry.add("sollenor.storage.root", root::toString);
        registry.add("sollenor.feishu.open-base-url", feishu::baseUrl);
    }

    static void model(String baseUrl) {
        StandInConfig.write(root, baseUrl, true, "cli_test");
    }

    @AfterAll
    static void stop() {
        llm.close();
        feishu.close();
    }

    @Autowired
    SessionCatalogService sessions;

    @Test
    void aTextMessageGetsAReceiptThenTheReplyToIt() {
        // The stranger's message is posted first, but the final assertion shows it gets neither a
        // receipt nor a reply.
        String stranger = feishu.postText("ou_stranger", "hello from elsewhere");
        String message = feishu.postText(OWNER, "hello bot");
        FeishuStandIn.Sent reply = awaitReply(message, "Echo: hello bot");
        assertThat(reply.msgType()).isEqualTo("interactive");
        // The first reply to a message is the plain receipt; the interactive reply comes after it.
        assertThat(replies(message).getFirst().text()).isEqualTo("已收到，正在处理…");
        assertThat(replies(stranger)).isEmpty();
    }

    @Test
    void anImageGoesToTheVisionModel() {
        awaitReply(feishu.postImage(OWNER, PNG), "[1 image(s)]");
    }

    @Test
    void atStartLedgerSessionsMoveToFeishuAndTheInterruptedTaskIsReportedOnce() {
        awaitReply(interruptedMessage, "服务已重启，本条任务已中断");
        assertThat(sessions.getChannel(desktopSession)).isEqualTo(SessionChannel.FEISHU);
        // Exactly one reply shows that the interruption notice is not sent again.
        assertThat(replies(interruptedMessage)).hasSize(1);
    }

    @Test
    void commandsStopClearRetryResendAcknowledgeReviewAndStartAnew() throws IOException {
        // A model that never answers keeps one message running and the next one waiting.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The socket is bound but never accepted or answered, so the model call hangs; the
            // first task stays running and the next one queues behind it.
            model("http://127.0.0.1:" + silent.getLocalPort() + "/v1");
            String running = feishu.postText(OWNER, "a long task");
            awaitReply(running, "已收到，正在处理");
            String waiting = feishu.postText(OWNER, "a waiting task");
            awaitReply(waiting, "前面还有 1 条消息");
            // Clearing answers with the count of waiting messages it dropped and also sends a
            // notice to the dropped message itself.
            awaitReply(feishu.postText(OWNER, "/clear"), "已清空 1 条等待消息");
            awaitReply(waiting, "本条等待任务已清空");
            awaitReply(feishu.postText(OWNER, "/stop"), "正在停止当前任务");
            awaitReply(running, "任务已停止");
        } finally {
            // Restoring the echo model in finally keeps later tests working even if an await above
            // fails.
            model(llm.baseUrl());
        }
        // The receipt and the reply fail for good; /retry sends the kept reply again.
        feishu.failNext(400, 230001, 0, 2);
        String failed = feishu.postText(OWNER, "first try");
        // The failure notice names the command together with the task id, which taskId pulls out.
        String failedTask = taskId(awaitReply(failed, "/retry "));
        awaitReply(feishu.postText(OWNER, "/retry " + failedTask), "已安排补发");
        awaitReply(failed, "Echo: first try");
        // A reply that may have arrived needs /resend, or /ack to drop it.
        for (String command : List.of("/resend ", "/ack ")) {
            feishu.failNext(500, 0, 0, 2);
            String unsure = feishu.postText(OWNER, "maybe sent");
            String unsureTask = taskId(awaitReply(unsure, "/resend "));
            // /retry on a reply that may already have arrived only warns about a duplicate, so one
            // of the two commands below is needed.
            awaitReply(feishu.postText(OWNER, "/retry " + unsureTask), "补发可能重复");
            awaitReply(feishu.postText(OWNER, command + unsureTask), command.equals("/ack ") ? "已确认" : "已安排补发");
            // Only /resend brings the echo back; /ack just acknowledges and drops the kept reply.
            if (command.equals("/resend ")) {
                awaitReply(unsure, "Echo: maybe sent");
            }
        }
        // Life review is joined but not granted here, so the supplement is refused with its reason.
        awaitReply(feishu.postText(OWNER, "/review 今天很充实"), "生活复盘尚未单独授权");
        awaitReply(feishu.postText(OWNER, "/new"), "已建立新对话");
        // The exact match without an "earlier message(s)" suffix shows that the new conversation
        // carries no history.
        assertThat(awaitReply(feishu.postText(OWNER, "fresh start"), "Echo:").text()).isEqualTo("Echo: fresh start");
    }

    static List<FeishuStandIn.Sent> replies(String messageId) {
        return replies(feishu, messageId);
    }

    /**
     * messageId.equals(...) stays false when a sent message has no replyTo, so such entries are
     * skipped rather than failing.
     */
    static List<FeishuStandIn.Sent> replies(FeishuStandIn feishu, String messageId) {
        return feishu.sent().stream().filter(sent -> messageId.equals(sent.replyTo())).toList();
    }

    static FeishuStandIn.Sent awaitReply(String messageId, String text) {
        return awaitReply(feishu, messageId, text);
    }

    /** The first message the bot sent in reply to the message that holds the text, waiting up to 30 s. */
    static FeishuStandIn.Sent awaitReply(FeishuStandIn feishu, String messageId, String text) {
        for (int i = 0; i < 300; i++) {
            // Every poll rescans all replies, so the earliest matching one in send order wins.
            for (FeishuStandIn.Sent sent : replies(feishu, messageId)) {
                if (sent.text().contains(text)) {
                    return sent;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Interruption is turned into an assertion failure so that the test stops.
                throw new AssertionError(e);
            }
        }
        // The failure lists everything the bot sent, to show what arrived instead.
        throw new AssertionError("no reply to " + messageId + " with " + text + " in " + feishu.sent());
    }

    static String taskId(FeishuStandIn.Sent notice) {
        // The capture takes 36 lowercase hex or hyphen characters, the length of a canonical UUID;
        // if no such id follows /retry or /resend, replaceAll returns the whole text unchanged.
        return notice.text().replaceAll("(?s).*(?:/retry|/resend) ([a-f0-9-]{36}).*", "$1");
    }
}
