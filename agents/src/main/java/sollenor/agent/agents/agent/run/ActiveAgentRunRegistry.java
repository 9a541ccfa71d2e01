package sollenor.agent.agents.agent.run;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Agent turns that are running now, so they can be cancelled.
 */
@Component
public class ActiveAgentRunRegistry {

    public record Run(String owner, String sessionId, Runnable cancel) {
    }

    private final Map<String, Run> runs = new ConcurrentHashMap<>();

    public void register(String runId, Run run) {
        runs.put(runId, run);
    }

    public void remove(String runId) {
        runs.remove(runId);
    }

    /** Cancels and forgets every running turn of the user. */
    public void cancelAll(String owner) {
        runs.values().removeIf(run -> {
            if (!run.owner().equals(owner)) {
                return false;
            }
            run.cancel().run();
            return true;
        });
    }
}
