/*
 * Seeds a reset barrier file in WAITING_RESTART state and a Feishu task store holding one binding
 * and one finished task, then starts the app so the pending reset runs at startup. The test polls
 * the reset service for COMPLETED, checks that the "feishu" step ran and that the stored state is
 * empty, then posts a message to see the bot answer again through FeishuBotTest's helper.
 */
package sollenor.agent.network.feishu;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.feishu.service.FeishuTaskStore;
import sollenor.agent.network.reset.service.AgentResetService;
import sollenor.agent.network.StandInConfig;
import sollenor.stubs.feishu.FeishuStandIn;
import sollenor.stubs.llm.LlmStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A factory reset that waited for a restart clears the Feishu ledger, then the bot starts again. Its own app id,
 * since the SDK caches tenant tokens by app id across the test contexts.
 */
@SpringBootTest
class FeishuResetTest {

    @TempDir
    static Path root;
    static LlmStandIn llm;
    static FeishuStandIn feishu;
    static Path namespace;

    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws IOException {
        llm = LlmStandIn.start(0);
        feishu = FeishuStandIn.start(0, "cli_reset", "secret");
        System.setProperty("lark.channel.domain", feishu.baseUrl());
        StandInConfig.write(root, llm.baseUrl(), false, "cli_reset");
        Files.createDirectories(root.resolve("reset"));
        // The barrier names generation 0, and no completed steps are listed yet.
        Files.writeString(root.resolve("reset/barrier.json"), """
                {"generation":0,"requestId":"old","owner":"local","resetId":"r0","revision":3,
                 "status":"WAITING_RESTART","completedSteps":[],"message":"restart"}""");
        namespace = root.resolve("feishu").resolve(FeishuTaskStore.stableId("cli_reset:local"));
        try (FeishuTaskStore store = new FeishuTaskStore(namespace)) {
            store.bind("c1", "s1");
            store.accept(FeishuTaskStore.Task.builder().id("t1").conversation("c1").input("old text")
                    .state(FeishuTaskStore.Execution.SUCCEEDED).acceptedAt(1).build(), 5, 1);
        }
        registry.add("sollenor.storage.root", root::toString);
        registry.add("sollenor.feishu.open-base-url", feishu::baseUrl);
    }

    @AfterAll
    static void stop() {
        llm.close();
        feishu.close();
    }

    @Autowired
    AgentResetService resets;

    @Test
    void theResetEmptiesTheLedgerAndTheBotAnswersAgain() throws Exception {
        // Polls up to 200 times at 100 ms, about 20 s; if the reset never completes, the assertion
        // below fails.
        for (int i = 0; i < 200 && !"COMPLETED".equals(resets.current().status()); i++) {
            Thread.sleep(100);
        }
        assertThat(resets.current().completedSteps()).contains("feishu");
        // Both substrings must be present: no bindings are left and no tasks are left.
        assertThat(Files.readString(namespace.resolve("state.json"))).contains("\"bindings\":{}", "\"tasks\":[]");
        String message = feishu.postText("ou_owner", "after the reset");
        assertThat(FeishuBotTest.awaitReply(feishu, message, "Echo:").text()).isEqualTo("Echo: after the reset");
    }
}
