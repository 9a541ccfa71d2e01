/*
 * Reads and writes the desktopControl object inside the shared config file and leaves every other
 * key of that file as it was read. load turns a missing file or missing fields into disabled with
 * an empty CLI path. updateConfig reads the whole tree, replaces only that one key and writes the
 * tree back. Both methods are synchronized, so within this instance a load cannot interleave with
 * an update's read-modify-write.
 */
package sollenor.agent.agents.config;

import sollenor.agent.agents.storage.JsonFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The desktop control settings, kept under {@code desktopControl} in {@code <storage root>/config.json}
 * beside the other settings of that file; off until the user turns it on.
 */
@Component
@RequiredArgsConstructor
public class DesktopControlProperties {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final LocalConfigService config;

    public synchronized DesktopControlConfigData load() {
        JsonNode node = read().path("desktopControl");
        return new DesktopControlConfigData(node.path("enabled").asBoolean(false), node.path("cliPath").asText(""));
    }

    public synchronized DesktopControlConfigData updateConfig(boolean enabled, String cliPath) {
        ObjectNode root = read();
        // A null path is stored as empty and any other path is stripped, so "  cli " becomes
        // "cli".
        DesktopControlConfigData updated = new DesktopControlConfigData(enabled, cliPath == null ? "" : cliPath.strip());
        // valueToTree turns the record into an object with enabled and cliPath, matching the
        // fields load reads.
        root.set("desktopControl", JSON.valueToTree(updated));
        try {
            JsonFiles.write(JSON, config.getConfigPath(), root);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return updated;
    }

    private ObjectNode read() {
        Path path = config.getConfigPath();
        // A missing file starts from an empty object, so the first update creates a file holding
        // only desktopControl.
        if (!Files.isRegularFile(path)) {
            return JSON.createObjectNode();
        }
        try {
            // A file whose top level is not a JSON object fails the cast and is reported the same
            // way as unreadable JSON.
            return (ObjectNode) JSON.readTree(path.toFile());
        } catch (IOException | ClassCastException exception) {
            throw new IllegalStateException("本地配置读取失败，请检查 config.json");
        }
    }
}
