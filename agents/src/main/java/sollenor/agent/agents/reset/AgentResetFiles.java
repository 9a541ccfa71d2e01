package sollenor.agent.agents.reset;

import sollenor.agent.agents.storage.AgentStorageProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The user's personal agent files under the storage root (chats and transcripts), checked and
 * deleted by the factory reset. Settings and other users' files stay.
 */
@Component
@RequiredArgsConstructor
public class AgentResetFiles {

    private final AgentStorageProperties storage;

    public void preflight(String owner) throws IOException {
        files(owner);
    }

    public void clean(String owner) throws IOException {
        for (Path path : files(owner).reversed()) {
            Files.deleteIfExists(path);
        }
    }

    /** Every file and folder to delete, parents first, each checked to be safe. */
    private List<Path> files(String owner) throws IOException {
        Path directory = storage.getSessionDirectory(owner);
        ResetFiles.requireSafe(storage.getRootDirectory(), directory);
        if (!Files.exists(directory)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            List<Path> paths = walk.toList();
            for (Path path : paths) {
                ResetFiles.requireSafe(storage.getRootDirectory(), path);
            }
            return paths;
        }
    }
}
