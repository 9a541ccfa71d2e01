package sollenor.agent.agents.memory;

/**
 * Where remembered conversation comes from.
 */
public interface MemorySourceRegistry {

    enum Channel {
        DESKTOP, FEISHU
    }
}
