/*
 * Checks ResetBarrier through its public calls, with its state kept under a temporary storage
 * root. One test runs a reset to completion: a writer holding generation 0 is then refused with
 * status 409, while generation 1 is let in. The other test shows what happens while a reset has
 * begun but not completed. The thread already holding a lease may nest, another thread is refused
 * with 423, and awaitIdle waits for every lease to close. A new barrier over the same root still
 * sees the blocked reset.
 */
package sollenor.agent.agents.reset;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import sollenor.agent.agents.storage.AgentStorageProperties;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResetBarrierTest {

    /**
     * A fresh folder per test, used as the storage root so each barrier starts from no saved
     * state.
     */
    @TempDir
    Path root;

    @Test
    void staleGenerationIsRefusedAndCompleteBumpsTheGeneration() throws Exception {
        ResetBarrier barrier = new ResetBarrier(new AgentStorageProperties(root));
        barrier.enter(0L).close();
        barrier.begin("reset", "request", "local", "scope");
        barrier.stepDone("chat-usage");
        barrier.complete("done");

        assertThat(barrier.blocked()).isFalse();
        assertThat(barrier.isCurrent(0)).isFalse();
        assertThatThrownBy(() -> barrier.enter(0L)).isInstanceOfSatisfying(ResetBlockedException.class,
                e -> assertThat(e.getStatus()).isEqualTo(409));
        barrier.enter(1L).close();
    }

    @Test
    void blockedBarrierRefusesNewWritersButLetsAHolderNestAndIsSeenAfterRestart() throws Exception {
        ResetBarrier barrier = new ResetBarrier(new AgentStorageProperties(root));
        ResetBarrier.Lease outer = barrier.enter();
        barrier.begin("reset", "request", "local", "scope");

        try (ResetBarrier.Lease nested = barrier.enter()) {
            assertThat(barrier.awaitIdle(Duration.ofMillis(50))).isFalse();
        }
        Thread other = Thread.ofVirtual().start(() -> assertThatThrownBy(barrier::enter)
                .isInstanceOfSatisfying(ResetBlockedException.class, e -> assertThat(e.getStatus()).isEqualTo(423)));
        other.join();
        assertThat(barrier.awaitIdle(Duration.ofMillis(50))).isFalse();
        outer.close();
        // Closing the outer lease leaves no lease open, so awaitIdle turns true, yet enter is
        // still refused because complete was never called.
        assertThat(barrier.awaitIdle(Duration.ofMillis(50))).isTrue();
        assertThatThrownBy(barrier::enter).isInstanceOf(ResetBlockedException.class);

        // A fresh instance over the same root reads back the blocked state and reset id, which
        // shows the state lives on disk.
        ResetBarrier reloaded = new ResetBarrier(new AgentStorageProperties(root));
        assertThat(reloaded.blocked()).isTrue();
        assertThat(reloaded.state().resetId()).isEqualTo("reset");
        assertThat(reloaded.runtimeUsed()).isFalse();
    }
}
