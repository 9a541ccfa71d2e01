/*
 * Exposes one model-callable tool, capture_screen, that adds an image of the primary display to
 * the current turn's reply. Two gates can open it: a server setting read once at construction, or
 * a marker file under the user's home directory that is checked again on every call, so adding or
 * removing the file takes effect without a restart. A single-permit semaphore taken with
 * tryAcquire makes a concurrent second call fail at once rather than wait. Failures become error
 * results: argument and state exceptions keep their own message, an interrupt restores the thread
 * flag, and anything else is logged by type only and answered with a generic hint.
 */
package sollenor.agent.network.material.screen;

import sollenor.agent.agents.material.ReplyImages;
import sollenor.agent.agents.tool.AgentToolModule;

import io.agentscope.core.agent.RuntimeContext;
import io.agentscope.core.message.ToolResultBlock;
import io.agentscope.core.tool.Tool;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 主屏截图 Agent 工具；配置开关或用户目录标记文件任一开启即可使用。
 */
@Component
@Slf4j
public class ScreenCaptureTool implements AgentToolModule {

    /**
     * 用户目录下的截图启用标记文件。
     */
    private final Path enableFile = Path.of(System.getProperty("user.home"),
            ".sollenor-agent", "screen-capture.enabled");
    private final boolean enabled;
    private final ScreenCapture capture;
    /**
     * 保证同一时刻只有一个截图工具执行。
     */
    private final Semaphore captureSlot = new Semaphore(1);

    /**
     * 记录截图开关并构造主屏截图实现。
     *
     * @param enabled 来自后端配置的服务端启用状态
     */
    public ScreenCaptureTool(@Value("${sollenor.screen-capture.enabled:false}") boolean enabled) {
        this.enabled = enabled;
        this.capture = new ScreenCapture();
    }

    /**
     * 向模型暴露截图工具，该工具需要用户单次审批。
     *
     * @param context Agent 运行上下文提供的当前轮次回复通道
     * @return 成功时返回文本提示；失败时返回中文错误
     */
    @Tool(name = "capture_screen", description = "用户要求把电脑屏幕截图发给他时，截取当前后端宿主电脑的主屏幕并作为图片回到原对话。本工具需要用户单次审批。")
    public ToolResultBlock capture(RuntimeContext context) {
        // The marker must be a regular file, and NOFOLLOW_LINKS means a symbolic link to one does
        // not count; a directory of that name does not count either.
        if (!enabled && !Files.isRegularFile(enableFile, LinkOption.NOFOLLOW_LINKS)) {
            return ToolResultBlock.error("此电脑尚未启用截图。可在后端设置 SOLLENOR_SCREEN_CAPTURE_ENABLED=true，或在后端用户目录的 .sollenor-agent 下创建 screen-capture.enabled 文件。");
        }
        try {
            var reply = ReplyImages.require(context);
            // 先占用并发槽位，避免同时触发多次桌面截图。
            if (!captureSlot.tryAcquire()) {
                return ToolResultBlock.error("电脑正在处理一次截图，请稍后再试。");
            }
            try {
                // 标记本轮回复开始截图，再把主屏图片加入回复。
                reply.beginScreenshot();
                reply.add(capture.primaryDisplay(), "电脑主屏截图", null);
            } finally {
                // The release sits in finally so a failing capture cannot leave the only permit
                // held, and it is reached only after a successful tryAcquire because the inner try
                // starts after that check.
                captureSlot.release();
            }
            return ToolResultBlock.text("主屏截图已加入本轮回复，可以请用户点开图片查看或保存。");
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return ToolResultBlock.error(exception.getMessage());
        } catch (InterruptedException exception) {
            // The interrupt flag is set again so code further up the call chain can still see the
            // cancellation.
            Thread.currentThread().interrupt();
            return ToolResultBlock.error("截图已取消。");
        } catch (Exception | LinkageError exception) {
            // Only the exception's class name is logged; the message and stack trace are left out.
            log.warn("主屏截图未完成：errorType={}", exception.getClass().getSimpleName());
            return ToolResultBlock.error("截图失败，请确认后端在已登录且解锁的图形桌面运行，并检查系统截图权限。");
        }
    }
}
