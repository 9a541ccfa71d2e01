/*
 * Runs one reset through AgentResetService against real storage under a temporary root, with a
 * single custom participant that fails until a flag is cleared. The first pass fails in that
 * participant and must leave the barrier up. A second pass is stopped by a symbolic link under the
 * owner's session folder before it deletes anything. A third pass, once the link is gone,
 * completes every step. Because confirm and retry return before the work finishes, each outcome is
 * read by polling current().
 */
package sollenor.agent.network.reset;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.agents.agent.permission.PendingApprovalStore;
import sollenor.agent.agents.agent.run.ActiveAgentRunRegistry;
import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.reset.AgentResetFiles;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.reset.ResetParticipant;
import sollenor.agent.agents.reset.ResetScopeException;
import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.agents.subagent.SubagentCatalog;
import sollenor.agent.network.reset.dto.ResetDtos;
import sollenor.agent.network.reset.service.AgentResetService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentResetServiceTest {

    @TempDir
    Path root;

    @Test
    void failingStepsKeepTheBarrierAndARetryFinishesTheReset() throws Exception {
        // Controls whether the participant throws, so the same participant can fail the first pass
        // and succeed on retries.
        AtomicBoolean fail = new AtomicBoolean(true);
        ResetParticipant participant = new ResetParticipant() {
            @Override
            public String id() {
                return "feishu";
            }

            @Override
            public void clean(String owner) throws IOException {
                if (fail.get()) {
                    // This message is carried into the FAILED status, which the assertion at 60
                    // checks.
                    throw new ResetScopeException("账本归属不明");
                }
            }
        };
        AgentStorageProperties storage = new AgentStorageProperties(root);
        ResetBarrier barrier = new ResetBarrier(storage);
        // The current user is "local", so the owner's personal files live under sessions/local,
        // which is where the link is planted below.
        AgentResetService service = new AgentResetService(barrier, new AgentResetFiles(storage),
                new CurrentUserProvider("local"), new PendingApprovalStore(), new ActiveAgentRunRegistry(),
                new SubagentCatalog(), List.of(participant), Clock.systemUTC());
        ResetDtos.Preview preview = service.preview();
        // Confirming needs the token and scope version that preview handed out, together with the
        // service's fixed confirmation text.
        ResetDtos.Status started = service.confirm(new ResetDtos.Confirm(preview.confirmationToken(),
                AgentResetService.CONFIRMATION, "r1", preview.scopeVersion()));

        // An empty message matches any status message, so this waits for the first FAILED state.
        ResetDtos.Status failed = await(service, "FAILED", "");
        assertThat(failed.retryable()).isTrue();
        assertThat(failed.message()).contains("账本归属不明");
        assertThat(barrier.blocked()).isTrue();

        // A symbolic link among the personal files stops the next pass before anything is deleted.
        fail.set(false);
        Files.createDirectories(root.resolve("sessions/local"));
        // The link points back at the storage root, so following it would reach the whole tree;
        // the check at 70 shows the folder was left in place.
        Files.createSymbolicLink(root.resolve("sessions/local/link"), root);
        service.retry(started.resetId(), new ResetDtos.Retry(true));
        // The retry runs in the background, so wait for the new pass's message, not the old one.
        assertThat(await(service, "FAILED", "符号链接").message()).contains("符号链接");
        assertThat(root.resolve("sessions/local")).exists();

        Files.delete(root.resolve("sessions/local/link"));
        service.retry(started.resetId(), new ResetDtos.Retry(true));
        ResetDtos.Status done = await(service, "COMPLETED", "");
        // The steps finish in a fixed order: the participant first, then personal files, then
        // memory caches. The generation becomes 1 after this first completed reset.
        assertThat(done.completedSteps()).containsExactly("feishu", "personal-files", "memory-caches");
        assertThat(done.generation()).isEqualTo(1);
        service.close();
    }

    /**
     * Polls up to 100 times, 50 ms apart, which is about 5 seconds. String.valueOf turns a null
     * message into "null", so an empty expected message still matches.
     */
    private static ResetDtos.Status await(AgentResetService service, String status, String message)
            throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ResetDtos.Status current = service.current();
            if (current.status().equals(status) && String.valueOf(current.message()).contains(message)) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("status " + status + " not reached: " + service.current());
    }
}
