/*
 * Implements an agent tool that searches the web for images and attaches the ones that download
 * successfully to the current reply. Candidates come from WebSearchTool, each is fetched through
 * PublicImageDownloader, and survivors are added to the turn's ReplyImages until the requested
 * count is reached or the candidates run out. Failures come back as error result blocks rather
 * than exceptions.
 */
package sollenor.agent.network.material.web;

import sollenor.agent.agents.material.ReplyImages;
import sollenor.agent.agents.tool.AgentToolModule;
import sollenor.agent.agents.tool.impl.WebSearchTool;

import io.agentscope.core.agent.RuntimeContext;
import io.agentscope.core.message.ToolResultBlock;
import io.agentscope.core.tool.Tool;
import io.agentscope.core.tool.ToolParam;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class WebImageSearchTool implements AgentToolModule {

    private final WebSearchTool search;
    private final PublicImageDownloader downloader;

    @Tool(name = "web_image_search", description = "在用户要求看图、找图或发参考图时搜索公开图片，将成功下载的结果作为图片发送到当前对话。")
    public ToolResultBlock searchImages(RuntimeContext context,
                                        @ToolParam(name = "query", description = "图片搜索关键词") String query,
                                        @ToolParam(name = "count", description = "图片数量，1 至 4", required = false) Integer count) {
        if (query == null || query.isBlank() || query.length() > 300) {
            return ToolResultBlock.error("请输入 1 至 300 字的图片关键词。");
        }
        try {
            ReplyImages reply = ReplyImages.require(context);
            // With 2 slots left and count 4, requested is 2 and candidateLimit is min(10, 6) = 6.
            // The extra candidates cover failed downloads. Because requested is at most 4, the
            // limit never exceeds 8.
            int requested = Math.min(reply.remainingSlots(), count == null
                    ? 3 : Math.clamp(count, 1, 4));
            if (requested == 0) {
                return ToolResultBlock.error("本轮图片数量已达上限。");
            }
            int added = 0;
            int candidateLimit = Math.min(10, requested + 4);
            for (WebSearchTool.ImageResult result : search.findImages(query.strip(), candidateLimit)) {
                PublicImageDownloader.DownloadedImage image;
                try {
                    // A failed or rejected candidate is skipped, and only the exception type is
                    // logged.
                    image = downloader.download(result.url());
                } catch (IOException | IllegalArgumentException exception) {
                    log.debug("公开图片候选未导入：errorType={}",
                            exception.getClass().getSimpleName());
                    continue;
                }
                String title = result.description().strip();
                // Untitled images are numbered by their position among those added so far. Every
                // title is cut to 120 characters.
                if (title.isEmpty()) {
                    title = "网络图片 " + (added + 1);
                }
                try {
                    reply.add(image.image(),
                            title.substring(0, Math.min(title.length(), 120)),
                            image.verifiedUrl());
                } catch (IllegalArgumentException exception) {
                    if (added == 0 || reply.remainingSlots() != 0) {
                        // 尚未加入图片或仍有空位时继续尝试后续候选。
                        continue;
                    }
                    break;
                }
                if (++added == requested) {
                    break;
                }
            }
            return added == 0 ? ToolResultBlock.error("本次没有找到可下载的公开图片。")
                    : ToolResultBlock.text("已将 " + added + " 张网络图片加入本轮回复，用户可点击查看大图或保存。");
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag, which was cleared when InterruptedException from
            // download was caught.
            Thread.currentThread().interrupt();
            return ToolResultBlock.error("找图已取消。");
        } catch (Exception exception) {
            log.warn("联网找图失败：errorType={}", exception.getClass().getSimpleName());
            return ToolResultBlock.error("联网找图失败，请检查 Tavily 配置或稍后重试。");
        }
    }
}
