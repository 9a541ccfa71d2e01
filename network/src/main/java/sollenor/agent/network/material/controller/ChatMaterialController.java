package sollenor.agent.network.material.controller;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;
import sollenor.agent.network.material.dto.ChatMaterialDtos;
import sollenor.agent.network.material.model.ChatMaterial;
import sollenor.agent.network.material.service.ChatMaterialService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对话档案 Spring MVC 入口：对外暴露档案列表、统计、详情、预览和删除接口。
 * <p>
 * 控制层只负责当前用户解析、请求转发和响应包装，其余处理委托给 ChatMaterialService。
 */
@RestController
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
@RequestMapping("/agent/materials")
@RequiredArgsConstructor
public class ChatMaterialController {

    /**
     * 对话档案业务服务：处理分页查询、统计、详情、文件内容读取和删除动作。
     */
    private final ChatMaterialService materialService;

    /**
     * 当前用户上下文：解析拥有者身份，所有服务调用都带上该用户 ID。
     */
    private final CurrentUserProvider currentUserProvider;

    /**
     * 对话档案分页列表接口。
     *
     * @param category    档案主分类
     * @param subType     档案子分类
     * @param channel     档案渠道
     * @param sessionKind 会话类型
     * @param sessionId   关联会话 ID
     * @param from        生成日期起点
     * @param to          生成日期终点
     * @param query       搜索词
     * @param limit       分页大小
     * @param offset      分页起点
     * @return             当前用户的对话档案分页结果
     */
    @ApiLog("分页查询对话档案列表")
    @GetMapping
    public Result<ChatMaterialDtos.ChatMaterialPageResponse> list(@RequestParam(required = false) String category,
                                                                  @RequestParam(required = false) String subType,
                                                                  @RequestParam(required = false) String channel,
                                                                  @RequestParam(required = false) String sessionKind,
                                                                  @RequestParam(required = false) String sessionId,
                                                                  @RequestParam(required = false) String from,
                                                                  @RequestParam(required = false) String to,
                                                                  @RequestParam(required = false) String query,
                                                                  @RequestParam(defaultValue = "40") int limit,
                                                                  @RequestParam(defaultValue = "0") int offset) {
        // All nine filters are optional and pass through as raw strings, the from/to dates
        // included, so any parsing or validation is left to the service. A bare GET sends limit 40
        // and offset 0. The service's page result is then mapped by the matching from overload.
        return Result.success(ChatMaterialDtos.from(materialService.list(
                owner(), category, subType, channel, sessionKind, sessionId, from, to, query, limit, offset)));
    }

    /**
     * 对话档案分类统计接口。
     *
     * @return 当前用户下各分类的数量统计
     */
    @ApiLog("查询对话档案分类统计")
    @GetMapping("/summary")
    public Result<ChatMaterialDtos.ChatMaterialSummaryResponse> summary() {
        // The summary takes only the owner ID and no filters.
        return Result.success(ChatMaterialDtos.from(materialService.summary(owner())));
    }

    /**
     * 对话档案详情接口。
     *
     * @param fileId 档案文件 ID
     * @return         档案详情
     */
    @ApiLog("查询单个对话档案详情")
    @GetMapping("/{fileId}")
    public Result<ChatMaterialDtos.ChatMaterialResponse> get(@PathVariable String fileId) {
        // The path fileId is forwarded unchanged together with the owner ID.
        return Result.success(ChatMaterialDtos.from(materialService.get(owner(), fileId)));
    }

    /**
     * 对话档案内容读取接口。
     *
     * @param fileId   档案文件 ID
     * @param download 是否下载：true 为附件下载，false 为浏览器预览
     * @return          带资源流的 ResponseEntity
     */
    @ApiLog("读取对话档案文件内容")
    @GetMapping("/{fileId}/content")
    public ResponseEntity<Resource> content(@PathVariable String fileId,
                                            @RequestParam(defaultValue = "false") boolean download) {
        // The metadata is fetched before the body is opened because its originalName and mediaType
        // are needed to build the response headers.
        ChatMaterial material = materialService.get(owner(), fileId);
        // The download flag picks the disposition type. Passing UTF-8 makes Spring encode the name
        // as an RFC 5987 filename* parameter so non-ASCII names survive. For example,
        // download=true produces attachment; filename*=UTF-8''followed by the percent-encoded
        // name.
        ContentDisposition disposition = (download ? ContentDisposition.attachment() : ContentDisposition.inline())
                .filename(material.originalName(), StandardCharsets.UTF_8)
                .build();
        // parseMediaType throws InvalidMediaTypeException if the stored media type is not a valid
        // type string. maxAge(1, HOURS) with cachePrivate yields max-age=3600 and private, so only
        // the client's own cache may keep the file. owner() is called again for openContent, so
        // the provider is asked a second time within this request.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(material.mediaType()))
                .cacheControl(CacheControl.maxAge(1, TimeUnit.HOURS).cachePrivate())
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .body(materialService.openContent(owner(), fileId));
    }

    /**
     * 对话档案删除接口。
     *
     * @param fileId 档案文件 ID
     * @return         删除成功响应
     */
    @ApiLog("删除对话档案文件")
    @DeleteMapping("/{fileId}")
    public Result<String> delete(@PathVariable String fileId) {
        // The service call's outcome is not inspected here, so the success response below is
        // returned whenever the call returns without throwing.
        materialService.delete(owner(), fileId);
        return Result.success("档案素材已删除");
    }

    /**
     * 解析当前档案请求的用户 ID。
     *
     * @return 当前用户 ID
     */
    private String owner() {
        // Every handler resolves the user through this method, and content calls it twice.
        return currentUserProvider.currentUserId();
    }
}
