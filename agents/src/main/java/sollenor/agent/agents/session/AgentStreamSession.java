package sollenor.agent.agents.session;

import sollenor.agent.agents.agent.event.AgentStreamEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A running agent turn: its events in order, and its result once it has settled.
 */
public final class AgentStreamSession {

    private final BlockingQueue<AgentStreamEvent> queue = new LinkedBlockingQueue<>();
    private final CompletableFuture<AgentTurnResult> completion = new CompletableFuture<>();
    private final Runnable cancellation;

    public AgentStreamSession(Runnable cancellation) {
        this.cancellation = cancellation;
    }

    public BlockingQueue<AgentStreamEvent> queue() {
        return queue;
    }

    public CompletionStage<AgentTurnResult> completion() {
        return completion;
    }

    /** Asks the turn to stop; it settles as CANCELLED. */
    public void requestCancellation() {
        cancellation.run();
    }

    /** Publishes an event. */
    public void emit(AgentStreamEvent event) {
        queue.add(event);
    }

    /** Settles the turn. */
    public void settle(AgentTurnResult result) {
        completion.complete(result);
    }
}
