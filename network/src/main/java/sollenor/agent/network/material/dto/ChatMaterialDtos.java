package sollenor.agent.network.material.dto;

import sollenor.agent.network.material.model.ChatMaterial;
import sollenor.agent.network.material.repository.ChatMaterialRepository.PageResult;
import sollenor.agent.network.material.repository.ChatMaterialRepository.SummaryResult;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * 对话档案接口的响应数据结构。
 */
public final class ChatMaterialDtos {

    private ChatMaterialDtos() {
    }

    public record ChatMaterialResponse(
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
            String date,
            Instant createdAt
    ) {
    }

    public record ChatMaterialPageResponse(List<ChatMaterialResponse> items, long total, int limit, int offset) {
    }

    public record ChatMaterialSummaryResponse(long total, Map<String, Long> categories, Map<String, Long> subTypes) {
    }

    public static ChatMaterialPageResponse from(PageResult page) {
        return new ChatMaterialPageResponse(page.items().stream().map(ChatMaterialDtos::from).toList(),
                page.total(), page.limit(), page.offset());
    }

    public static ChatMaterialSummaryResponse from(SummaryResult summary) {
        return new ChatMaterialSummaryResponse(summary.total(), summary.categories(), summary.subTypes());
    }

    public static ChatMaterialResponse from(ChatMaterial material) {
        return new ChatMaterialResponse(material.fileId(), material.channel(), material.sessionKind(),
                material.sessionId(), material.projectId(), material.sessionTitle(), material.turnId(),
                material.category(), material.subType(), material.originalName(), material.mediaType(),
                material.sizeBytes(), material.sha256(), material.date(), material.createdAt());
    }
}
