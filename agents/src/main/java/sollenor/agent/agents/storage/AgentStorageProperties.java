package sollenor.agent.agents.storage;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Where the agent keeps its files: the storage root and the folders below it.
 */
@Component
public class AgentStorageProperties {

    private final Path root;

    public AgentStorageProperties(@Value("${sollenor.storage.root:${user.home}/.sollenor-agent}") Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public Path getRootDirectory() {
        return root;
    }

    public Path getFeishuDirectory() {
        return root.resolve("feishu");
    }

    /** The user's chats: session catalog and transcripts. */
    public Path getSessionDirectory(String owner) {
        return root.resolve("sessions").resolve(owner);
    }
}
