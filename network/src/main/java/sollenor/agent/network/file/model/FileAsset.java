package sollenor.agent.network.file.model;

/**
 * A stored file: its id (32 hex digits), the name and media type it came with, its size and
 * SHA-256 (hex).
 */
public record FileAsset(String id, String originalName, String mediaType, long sizeBytes, String sha256) {
}
