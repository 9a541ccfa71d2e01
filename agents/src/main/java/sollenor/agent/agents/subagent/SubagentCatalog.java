package sollenor.agent.agents.subagent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The subagents the runtime knows: the built-in ones (none yet) and those added while it runs.
 */
@Component
public class SubagentCatalog {

    private final Map<String, String> added = new ConcurrentHashMap<>();

    /** Forgets every subagent that is not built in. */
    public void resetToBuiltins() {
        added.clear();
    }
}
