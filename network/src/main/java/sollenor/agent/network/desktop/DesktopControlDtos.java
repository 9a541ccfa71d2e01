/*
 * Groups the request and response records used by the desktop-control endpoints, with a private
 * constructor so the holder class is never instantiated. UpdateRequest uses a boxed Boolean so
 * that a missing enabled field arrives as null, which the controller rejects.
 */
package sollenor.agent.network.desktop;

/**
 * 电脑操控模块的请求与响应数据结构。
 */
public final class DesktopControlDtos {

    private DesktopControlDtos() {
    }

    /**
     * 前端获取到的配置信息。
     */
    public record StatusResponse(
            boolean enabled,
            String cliPath,
            String hostOs
    ) {
    }

    /**
     * 前端更新配置时提交的请求体。
     */
    public record UpdateRequest(
            Boolean enabled,
            String cliPath
    ) {
    }

    /**
     * 环境检测结果。
     */
    public record CheckResponse(
            boolean available,
            String version,
            String platform,
            String accessibilityState,
            String screenRecordingState,
            String message,
            String suggestion
    ) {
    }

    /**
     * 请求权限操作的回执。
     */
    public record PermissionRequestResponse(
            boolean triggered,
            String accessibilityState,
            String guideState,
            String message
    ) {
    }
}
