/*
 * Archives chat images, both those the user sends and those the agent adds to a reply, as a stored
 * file asset plus an index row each. It also serves paged search, summaries, single lookups,
 * content streaming and deletion over that index. archiveImages validates the command's
 * identifiers and normalizes its labels, then for each image creates a bound asset under a dated
 * directory and inserts a ChatMaterial keyed by the asset ID. Recording, discarding and deleting
 * run under @Transactional, so the work of one call shares one transaction. Lookup, content and
 * delete all go through get, which checks the file ID format and scopes the lookup to the owner.
 */
package sollenor.agent.network.material.service;

import sollenor.agent.agents.agent.AgentImageAttachment;
import sollenor.agent.agents.agent.AgentImages;
import sollenor.agent.agents.material.ChatMaterialRecorder;
import sollenor.agent.network.file.model.FileAsset;
import sollenor.agent.network.file.service.FileAssetService;
import sollenor.agent.network.material.model.ChatMaterial;
import sollenor.agent.network.material.repository.ChatMaterialRepository;
import sollenor.agent.network.material.repository.ChatMaterialRepository.Filter;
import sollenor.agent.network.material.repository.ChatMaterialRepository.PageResult;
import sollenor.agent.network.material.repository.ChatMaterialRepository.SummaryResult;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 对话图片素材归档与查询的事务边界。
 */
@Service
@RequiredArgsConstructor
public class ChatMaterialService implements ChatMaterialRecorder {

    /**
     * This is the upper bound that list clamps the requested page size to.
     */
    private static final int MAX_PAGE_LIMIT = 100;
    private final FileAssetService fileAssetService;
    private final ChatMaterialRepository repository;

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public List<String> recordUserImages(SaveImagesCommand command) {
        // The prefix only affects the stored original name, for example
        // "chat-image-YYYY-MM-DD-1.png".
        return archiveImages(command, "chat-image");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public List<String> recordReplyImages(SaveImagesCommand command) {
        return archiveImages(command, "agent-image");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void discardImages(String ownerId, List<String> fileIds) {
        // Each ID goes through delete, so an ID that is malformed or not found throws and stops
        // the remaining deletions in the same transaction.
        fileIds.forEach(fileId -> delete(ownerId, fileId));
    }

    private List<String> archiveImages(SaveImagesCommand command, String namePrefix) {
        // A null command or an empty image list returns an empty list before any identifier is
        // validated.
        if (command == null || command.images().isEmpty()) {
            return List.of();
        }
        String ownerId = requireIdentifier(command.ownerId(), "用户 ID");
        String sessionId = requireIdentifier(command.sessionId(), "会话 ID");
        String turnId = requireIdentifier(command.turnId(), "轮次 ID");
        String channel = normalizeEnum(command.channel(), "DESKTOP");
        String sessionKind = normalizeEnum(command.sessionKind(), "GENERAL");
        String sessionTitle = normalizeTitle(command.sessionTitle());
        String projectId = blankToNull(command.projectId());
        // The archive date comes from the JVM's default time zone, so it follows the host's local
        // calendar day.
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        String dateText = today.toString();
        // The first seven characters of the ISO date give the month folder, turning YYYY-MM-DD
        // into YYYY-MM.
        String monthText = dateText.substring(0, 7);
        List<String> fileIds = new ArrayList<>(command.images().size());
        for (int index = 0; index < command.images().size(); index++) {
            AgentImageAttachment image = command.images().get(index);
            String subType = subTypeForMediaType(image.mediaType());
            String extension = extensionForSubType(subType);
            // For example, channel DESKTOP, kind GENERAL, session s1 and a PNG image give the
            // directory "desktop/general/s1/images/png/YYYY-MM/YYYY-MM-DD".
            String relativeDirectory = String.join("/",
                    channel.toLowerCase(Locale.ROOT),
                    sessionKind.toLowerCase(Locale.ROOT), sessionId, "images", subType, monthText, dateText);
            // The counter is 1-based within this call, so the second image of a reply becomes
            // "agent-image-YYYY-MM-DD-2.png", and a JPEG gets ".jpg".
            String originalName = namePrefix + "-" + dateText + "-" + (index + 1) + "." + extension;
            // The asset is bound to the turn with the pair "CHAT_MATERIAL"/"CHAT_ATTACHMENT", and
            // openContent and delete pass the same pair, so all three must stay in step.
            FileAsset asset = fileAssetService.createAndBindCategorized(
                    ownerId,
                    "CHAT_MATERIAL",
                    turnId,
                    "CHAT_ATTACHMENT",
                    relativeDirectory,
                    extension,
                    originalName,
                    image.mediaType(),
                    new ByteArrayInputStream(image.data()),
                    // 单张图片上限 10 MiB
                    AgentImages.MAX_BYTES);
            // The archive path uses the asset ID rather than the original name, so it is unique
            // per asset.
            String archivePath = relativeDirectory + "/" + asset.id() + "." + extension;
            Instant now = Instant.now();
            // The asset ID serves as both the material's own ID and its file ID.
            repository.insert(new ChatMaterial(
                    asset.id(), ownerId, asset.id(), channel, sessionKind, sessionId,
                    projectId, sessionTitle, turnId, "IMAGE", subType.toUpperCase(Locale.ROOT),
                    asset.originalName(), asset.mediaType(), asset.sizeBytes(), asset.sha256(),
                    archivePath, dateText, now, null));
            fileIds.add(asset.id());
        }
        // The returned list is an unmodifiable copy in input order.
        return List.copyOf(fileIds);
    }

    /**
     * 分页查询档案素材。
     */
    public PageResult list(
            String ownerId,
            String category,
            String subType,
            String channel,
            String sessionKind,
            String sessionId,
            String fromDate,
            String toDate,
            String query,
            int limit,
            int offset) {
        // Out-of-range paging is clamped instead of rejected: a limit of 0 becomes 1, 500 becomes
        // 100, and a negative offset becomes 0.
        int safeLimit = Math.max(1, Math.min(MAX_PAGE_LIMIT, limit));
        int safeOffset = Math.max(0, offset);
        validateDateOptional(fromDate, "开始日期");
        validateDateOptional(toDate, "结束日期");
        // Once both dates have been validated as ISO dates, comparing the strings orders them by
        // date; the check only runs when both bounds are given.
        if (fromDate != null && !fromDate.isBlank() && toDate != null && !toDate.isBlank()
                && fromDate.compareTo(toDate) > 0) {
            throw new IllegalArgumentException("开始日期不能晚于结束日期");
        }
        // Optional filters become null when blank, and the codes are upper-cased, while the
        // free-text query is passed through unchanged.
        return repository.search(ownerId, new Filter(
                normalizeUpperOptional(category), normalizeUpperOptional(subType),
                normalizeUpperOptional(channel), normalizeUpperOptional(sessionKind),
                blankToNull(sessionId), blankToNull(fromDate), blankToNull(toDate), query), safeLimit, safeOffset);
    }

    /**
     * 汇总档案素材。
     */
    public SummaryResult summary(String ownerId) {
        return repository.summarize(ownerId);
    }

    /**
     * 查询单项档案素材。
     */
    public ChatMaterial get(String ownerId, String fileId) {
        requireFileId(fileId);
        // Because the lookup is scoped by owner, another owner's file is reported as not existing.
        return repository.findByFileId(ownerId, fileId).orElseThrow(() ->
                new IllegalArgumentException("档案素材不存在"));
    }

    /**
     * 打开档案图片内容。
     */
    public Resource openContent(String ownerId, String fileId) {
        // Going through get verifies the ID format and ownership before any content is opened.
        ChatMaterial material = get(ownerId, fileId);
        return new InputStreamResource(fileAssetService.open(
                ownerId, material.fileId(), "CHAT_MATERIAL", material.turnId(), "CHAT_ATTACHMENT"));
    }

    /**
     * 删除档案索引并撤销业务归属。
     */
    @Transactional
    public void delete(String ownerId, String fileId) {
        ChatMaterial material = get(ownerId, fileId);
        // The index row is removed first, then the asset's binding to the turn is undone, both
        // within the same transaction.
        repository.deleteByFileId(ownerId, material.fileId());
        fileAssetService.unbind(ownerId, material.fileId(), "CHAT_MATERIAL", material.turnId(), "CHAT_ATTACHMENT");
    }

    /**
     * A null or unlisted media type maps to "bin", which is then used as both the subtype folder
     * and the extension.
     */
    private String subTypeForMediaType(String mediaType) {
        if (mediaType == null) {
            return "bin";
        }
        return switch (mediaType.toLowerCase(Locale.ROOT)) {
            case "image/png" -> "png";
            case "image/jpeg" -> "jpeg";
            case "image/webp" -> "webp";
            case "image/gif" -> "gif";
            default -> "bin";
        };
    }

    private String extensionForSubType(String subType) {
        // Only "jpeg" is renamed, to the "jpg" extension; every other subtype is used unchanged.
        return "jpeg".equals(subType) ? "jpg" : subType;
    }

    private String normalizeEnum(String value, String fallback) {
        String candidate = value == null || value.isBlank() ? fallback : value.trim().toUpperCase(Locale.ROOT);
        // The check runs after trimming and upper-casing, so " desktop " becomes "DESKTOP", while
        // a value containing a hyphen or space is rejected.
        if (!candidate.matches("[A-Z0-9_]{1,32}")) {
            throw new IllegalArgumentException("分类标识格式非法");
        }
        return candidate;
    }

    private String normalizeUpperOptional(String value) {
        return value == null || value.isBlank() ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    private String normalizeTitle(String title) {
        if (title == null || title.isBlank()) {
            return "新对话";
        }
        String trimmed = title.trim();
        // Titles are cut to their first 120 chars; a blank title falls back to the default text.
        return trimmed.length() > 120 ? trimmed.substring(0, 120) : trimmed;
    }

    private String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    private void validateDateOptional(String date, String label) {
        if (date == null || date.isBlank()) {
            return;
        }
        try {
            LocalDate.parse(date.trim());
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(label + "格式非法，应为 YYYY-MM-DD");
        }
    }

    private String requireIdentifier(String value, String label) {
        // Identifiers are not trimmed, so surrounding spaces fail the check; only ASCII letters,
        // digits and hyphens are allowed, 1 to 128 of them.
        if (value == null || !value.matches("[a-zA-Z0-9-]{1,128}")) {
            throw new IllegalArgumentException(label + "格式非法");
        }
        return value;
    }

    private void requireFileId(String fileId) {
        // A file ID must be exactly 32 lowercase hex characters; the uppercase form is rejected.
        if (fileId == null || !fileId.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("素材文件 ID 格式非法");
        }
    }
}
