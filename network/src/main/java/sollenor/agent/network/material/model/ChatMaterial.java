package sollenor.agent.network.material.model;

import java.time.Instant;

/**
 * An archived chat image: its file, the session and turn it came from, its kind, and where it is
 * kept ({@code archivePath}, below the owner's files). {@code date} is the archive day
 * (YYYY-MM-DD); {@code updatedAt} is null until the row changes.
 */
public record ChatMaterial(String id,
                           String ownerId,
                           String fileId,
                           String channel,
                           String sessionKind,
                           String sessionId,
                           String projectId,
                           String sessionTitle,
                           String turnId,
                           String category,
                           String subType,
                           String originalName,
                           String mediaType,
                           long sizeBytes,
                           String sha256,
                           String archivePath,
                           String date,
                           Instant createdAt,
                           Instant updatedAt) {
}
