package sollenor.agent.network.review.life;

import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.agents.storage.JsonFiles;
import sollenor.agent.network.review.service.ReviewPolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Locale;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

/**
 * Keeps each owner's IMAP password out of the settings JSON, in
 * {@code <storage root>/life/mail/<owner hash>.json} readable by the owner only, bound to the
 * mailbox it was given for.
 */
@Component
public class LifeMailCredentials {
    private static final ObjectMapper JSON = new ObjectMapper();

    private record Stored(String identity, String password) {
    }

    private final Path directory;

    public LifeMailCredentials(AgentStorageProperties storage) {
        this.directory = storage.getRootDirectory().resolve("life").resolve("mail");
    }

    /** The mailbox: host (any case), port and account. */
    public static String identity(LifeReviewModels.Settings settings) {
        return settings.imapHost().toLowerCase(Locale.ROOT) + ":" + settings.imapPort() + ":" + settings.imapUsername();
    }

    /** The saved password of this mailbox, or "" when none is saved for it. */
    public synchronized String read(LifeReviewModels.Settings settings) {
        Path file = file(settings.owner());
        try {
            if (!Files.exists(file)) return "";
            Stored stored = JSON.readValue(file.toFile(), Stored.class);
            return identity(settings).equals(stored.identity()) ? stored.password() : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the settings' password for their mailbox; a blank password clears the saved one. */
    public synchronized void save(LifeReviewModels.Settings settings) {
        Path file = file(settings.owner());
        try {
            if (settings.imapPassword().isBlank()) {
                Files.deleteIfExists(file);
                return;
            }
            JsonFiles.write(JSON, file, new Stored(identity(settings), settings.imapPassword()));
            if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String owner) {
        return directory.resolve(ReviewPolicy.fingerprint(owner) + ".json");
    }
}
