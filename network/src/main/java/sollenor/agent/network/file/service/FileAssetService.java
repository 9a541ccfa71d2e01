/*
 * Keeps stored files on disk under the storage root, with one file_asset row per file. Files are
 * later opened or removed only through the exact owner, id, business type, business id and usage
 * they were created with. A path is rebuilt from the row's relative path plus the owner folder, so
 * the row is the only link between a caller's ids and the bytes. Creation reads the whole content
 * into memory before anything is written.
 */
package sollenor.agent.network.file.service;

import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.network.file.model.FileAsset;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stored files, each bound to the business record that owns it (type, id and usage). The bytes
 * live in {@code <storage root>/files/<owner>/<relative directory>/<id>.<extension>}, the rows in
 * table {@code file_asset}.
 */
@Service
@RequiredArgsConstructor
public class FileAssetService {

    private final JdbcTemplate jdbcTemplate;
    private final AgentStorageProperties storage;

    /** Stores the content (at most maxBytes, else IllegalArgumentException) and binds it. */
    public FileAsset createAndBindCategorized(String ownerId, String bizType, String bizId, String usage,
                                              String relativeDirectory, String extension, String originalName,
                                              String mediaType, InputStream content, long maxBytes) {
        // The caller's stream is closed here in every case, the size refusal included.
        try (content) {
            // One byte more than the limit is requested, so an oversized stream is caught without
            // reading all of it: with maxBytes 10, up to 11 bytes are read, and 11 bytes means too
            // large. The cap near Integer.MAX_VALUE keeps the request within the largest possible
            // byte array.
            byte[] data = content.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, maxBytes + 1));
            if (data.length > maxBytes) {
                throw new IllegalArgumentException("文件超过大小上限");
            }
            // A random UUID with its dashes removed gives the 32 hex digits of the id, which also
            // serves as the file name.
            String id = UUID.randomUUID().toString().replace("-", "");
            String relativePath = relativeDirectory + "/" + id + "." + extension;
            Path file = resolve(ownerId, relativePath);
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            // The hash and the size come from the same in-memory bytes that were written, so both
            // describe the stored file.
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
            jdbcTemplate.update("""
                    INSERT INTO file_asset(id, owner_id, biz_type, biz_id, usage, relative_path, original_name,
                                           media_type, size_bytes, sha256, created_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """, id, ownerId, bizType, bizId, usage, relativePath, originalName, mediaType, data.length,
                    sha256, System.currentTimeMillis());
            return new FileAsset(id, originalName, mediaType, data.length, sha256);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so a missing algorithm is a setup failure
            // rather than a caller error.
            throw new IllegalStateException(exception);
        }
    }

    /** The content of a file bound so; IllegalArgumentException when there is none. */
    public InputStream open(String ownerId, String fileId, String bizType, String bizId, String usage) {
        try {
            // The row lookup comes first, so a file id alone opens nothing; the full binding must
            // match. The caller owns the returned stream and must close it.
            return Files.newInputStream(resolve(ownerId, relativePath(ownerId, fileId, bizType, bizId, usage)));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Removes the binding, and with it the file, which has no other. */
    public void unbind(String ownerId, String fileId, String bizType, String bizId, String usage) {
        String relativePath = relativePath(ownerId, fileId, bizType, bizId, usage);
        // The lookup above has already shown that this binding exists, so the row is deleted by
        // owner and id.
        jdbcTemplate.update("DELETE FROM file_asset WHERE owner_id = ? AND id = ?", ownerId, fileId);
        try {
            // A file that is already gone is not an error here; only other I/O failures are
            // thrown.
            Files.deleteIfExists(resolve(ownerId, relativePath));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private String relativePath(String ownerId, String fileId, String bizType, String bizId, String usage) {
        List<String> paths = jdbcTemplate.queryForList("""
                SELECT relative_path FROM file_asset
                WHERE owner_id = ? AND id = ? AND biz_type = ? AND biz_id = ? AND usage = ?
                """, String.class, ownerId, fileId, bizType, bizId, usage);
        if (paths.isEmpty()) {
            throw new IllegalArgumentException("文件不存在");
        }
        // When several rows match, the first one returned is used.
        return paths.getFirst();
    }

    private Path resolve(String ownerId, String relativePath) {
        // Resolving in this order gives the path storage root/files/owner/relative
        // directory/id.extension.
        return storage.getRootDirectory().resolve("files").resolve(ownerId).resolve(relativePath);
    }
}
