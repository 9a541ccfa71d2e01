/*
 * Connects the app's desktop-control settings to the external agent-desktop command-line tool. It
 * reads and updates the stored config, runs status and permission commands through
 * DesktopCliRunner, and turns their JSON output into the response objects in DesktopControlDtos.
 * Tool calls go through invokeForTool or openUrlForTool, which first require the enabled flag in
 * the loaded config. Both return a ToolInvocationOutcome and never throw. The single-permit
 * writeLock is the only state shared across calls; it lets just one write operation or URL opening
 * run the CLI at a time.
 */
package sollenor.agent.network.desktop;

import sollenor.agent.agents.config.DesktopControlConfigData;
import sollenor.agent.agents.config.DesktopControlProperties;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DesktopControlService {

    /**
     * Used for the status, permissions --request and permissions --guide runs, so a hung CLI
     * blocks a check for at most five seconds.
     */
    private static final Duration CHECK_TIMEOUT = Duration.ofSeconds(5);
    /**
     * How long a write operation waits for writeLock before giving up with a busy error instead of
     * queueing forever.
     */
    private static final long WRITE_LOCK_WAIT_SECONDS = 10L;

    private final DesktopControlProperties properties;
    private final DesktopCliRunner cliRunner;
    private final ObjectMapper objectMapper;

    /**
     * One permit, so write operations and URL openings run one at a time. Read-only tool calls
     * never touch it and can overlap with a write.
     */
    private final Semaphore writeLock = new Semaphore(1);

    /**
     * Reads the config afresh on each call; the OS value comes from the runner, not from the CLI.
     */
    public DesktopControlDtos.StatusResponse getStatus() {
        DesktopControlConfigData config = properties.load();
        return new DesktopControlDtos.StatusResponse(config.enabled(), config.cliPath(), cliRunner.hostOs());
    }

    /**
     * The response echoes the values returned by properties.updateConfig, not the raw arguments.
     */
    public DesktopControlDtos.StatusResponse updateConfig(boolean enabled, String cliPath) {
        DesktopControlConfigData updated = properties.updateConfig(enabled, cliPath);
        return new DesktopControlDtos.StatusResponse(updated.enabled(), updated.cliPath(), cliRunner.hostOs());
    }

    /**
     * Runs "agent-desktop status" even when desktop control is disabled, so the user can verify
     * the install before switching it on. Failures are checked in order: not started, timed out,
     * empty stdout, then JSON content. Each failure returns ok=false with "unknown" permission
     * states and its own suggestion.
     */
    public DesktopControlDtos.CheckResponse checkEnvironment() {
        DesktopControlConfigData config = properties.load();
        DesktopCliRunner.CliExecutionResult result = cliRunner.execute(
                config.cliPath(),
                List.of("status"),
                null,
                CHECK_TIMEOUT
        );
        // Not starting usually means the CLI path is wrong or the tool is missing, hence the
        // install hint.
        if (!result.started()) {
            return new DesktopControlDtos.CheckResponse(
                    false,
                    "",
                    cliRunner.hostOs(),
                    "unknown",
                    "unknown",
                    result.failureMessage(),
                    "请在后端所在电脑安装 agent-desktop（npm install -g agent-desktop），或在上方填写可执行文件路径。"
            );
        }
        if (result.timedOut()) {
            return new DesktopControlDtos.CheckResponse(
                    false,
                    "",
                    cliRunner.hostOs(),
                    "unknown",
                    "unknown",
                    result.failureMessage(),
                    "请确认后端所在电脑处于已解锁的图形桌面会话中，再重试检测。"
            );
        }
        // Only stdout is parsed; stderr is used just as the fallback message when stdout is empty.
        String raw = result.stdout().strip();
        if (raw.isEmpty()) {
            String fallback = result.stderr().isBlank() ? "agent-desktop 未返回状态信息" : result.stderr().strip();
            return new DesktopControlDtos.CheckResponse(
                    false,
                    "",
                    cliRunner.hostOs(),
                    "unknown",
                    "unknown",
                    fallback,
                    "请在本机终端手动运行 agent-desktop status 排查。"
            );
        }
        try {
            // The expected envelope is {"ok":..., "data":... or "error":...}; path() yields
            // missing nodes rather than null, so absent fields fall back to the asText defaults.
            JsonNode envelope = objectMapper.readTree(raw);
            // A missing "ok" counts as false, so output without the envelope is reported as an
            // error, not as success.
            if (!envelope.path("ok").asBoolean(false)) {
                String errorMsg = envelope.path("error").path("message").asText("agent-desktop 返回错误");
                String suggestion = envelope.path("error").path("suggestion").asText("");
                return new DesktopControlDtos.CheckResponse(
                        false, "", cliRunner.hostOs(), "unknown", "unknown", errorMsg, suggestion);
            }
            JsonNode data = envelope.path("data");
            String version = data.path("version").asText("");
            // The platform falls back to the runner's host OS when the CLI omits it.
            String platform = data.path("platform").asText(cliRunner.hostOs());
            JsonNode permissions = data.path("permissions");
            String accessibilityState = permissions.path("accessibility").path("state").asText("unknown");
            String screenRecordingState = permissions.path("screen_recording").path("state").asText("unknown");
            // Only the accessibility suggestion is surfaced; the screen-recording state is
            // reported without a suggestion.
            String suggestion = permissions.path("accessibility").path("suggestion").asText("");
            String message = buildCheckSummary(platform, version, accessibilityState);
            return new DesktopControlDtos.CheckResponse(
                    true, version, platform, accessibilityState, screenRecordingState, message, suggestion);
        } catch (Exception exception) {
            log.warn("解析 agent-desktop status 输出失败：{}", exception.getMessage());
            return new DesktopControlDtos.CheckResponse(
                    false,
                    "",
                    cliRunner.hostOs(),
                    "unknown",
                    "unknown",
                    "无法解析 agent-desktop 返回的状态结果（退出码 " + result.exitCode() + "）。",
                    "请确认配置的 CLI 路径指向正版 agent-desktop 可执行文件。"
            );
        }
    }

    /**
     * On non-macOS hosts it returns "unsupported" without running the CLI. On macOS it first runs
     * "permissions --request". If that reports granted, it stops there; otherwise it runs
     * "permissions --guide" and re-reads the accessibility state from the guide output.
     */
    public DesktopControlDtos.PermissionRequestResponse requestPermission() {
        String hostOs = cliRunner.hostOs();
        if (!"macos".equals(hostOs)) {
            return new DesktopControlDtos.PermissionRequestResponse(
                    false,
                    "unknown",
                    "unsupported",
                    "当前后端主机为 " + hostOs + "，无需通过 macOS 系统弹窗申请辅助功能权限。"
            );
        }
        DesktopControlConfigData config = properties.load();
        DesktopCliRunner.CliExecutionResult requestResult = cliRunner.execute(
                config.cliPath(),
                List.of("permissions", "--request"),
                null,
                CHECK_TIMEOUT
        );
        // Only a failure of the --request run yields ok=false. Later failures of the guide run
        // still return ok=true, because the request was already sent.
        if (!requestResult.started() || requestResult.timedOut()) {
            return new DesktopControlDtos.PermissionRequestResponse(
                    false,
                    "unknown",
                    "failed",
                    requestResult.failureMessage()
            );
        }
        String accessibilityState = parseAccessibilityState(requestResult.stdout());
        if ("granted".equalsIgnoreCase(accessibilityState)) {
            return new DesktopControlDtos.PermissionRequestResponse(
                    true,
                    "granted",
                    "not_needed",
                    "系统辅助功能权限已授予，可直接点击「检测环境」确认。"
            );
        }
        DesktopCliRunner.CliExecutionResult guideResult = cliRunner.execute(
                config.cliPath(),
                List.of("permissions", "--guide"),
                null,
                CHECK_TIMEOUT
        );
        // Both states are parsed from the same guide stdout. A guide run that never started leaves
        // stdout blank, which gives guideState "unknown" and keeps the earlier accessibilityState.
        String guideState = parseGuideState(guideResult.stdout());
        String latestAccessibility = parseAccessibilityState(guideResult.stdout());
        if (!"unknown".equals(latestAccessibility)) {
            accessibilityState = latestAccessibility;
        }
        // Checked before the guide's start failure, so a granted state or a "not_needed" guide
        // wins even if the guide run then timed out.
        if ("granted".equalsIgnoreCase(accessibilityState) || "not_needed".equalsIgnoreCase(guideState)) {
            return new DesktopControlDtos.PermissionRequestResponse(
                    true,
                    "granted",
                    guideState,
                    "系统辅助功能权限已就绪，可直接点击「检测环境」确认。"
            );
        }
        // For example, if --request reports "denied" and the guide times out with no output, the
        // result is ok=true, "denied", "requested".
        if (!guideResult.started() || guideResult.timedOut()) {
            return new DesktopControlDtos.PermissionRequestResponse(
                    true,
                    accessibilityState,
                    "requested",
                    "已触发 macOS 系统授权请求，请在系统设置中勾选允许后点击「检测环境」。"
            );
        }
        return new DesktopControlDtos.PermissionRequestResponse(
                true,
                accessibilityState,
                guideState,
                "已弹出 macOS 系统权限引导，请按提示完成授权后点击「检测环境」（无需重启应用）。"
        );
    }

    /**
     * Reads data.accessibility.state, a shallower path than the
     * data.permissions.accessibility.state used by checkEnvironment. Blank or unparsable output
     * gives "unknown", which callers treat as "no new information".
     */
    private String parseAccessibilityState(String rawStdout) {
        if (rawStdout == null || rawStdout.isBlank()) {
            return "unknown";
        }
        try {
            JsonNode root = objectMapper.readTree(rawStdout.strip());
            return root.path("data").path("accessibility").path("state").asText("unknown");
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Blank output gives "unknown", but unparsable JSON or a missing data.guide gives "started".
     * Output that exists but is not recognised is thus taken to mean the guide was shown.
     */
    private String parseGuideState(String rawStdout) {
        if (rawStdout == null || rawStdout.isBlank()) {
            return "unknown";
        }
        try {
            JsonNode root = objectMapper.readTree(rawStdout.strip());
            return root.path("data").path("guide").asText("started");
        } catch (Exception ignored) {
            return "started";
        }
    }

    /**
     * Builds the argument list as an optional "--session <scope>" pair followed by subcommandArgs,
     * with the pair placed first. It takes writeLock only when writeOperation is true. Any
     * non-empty stdout is passed through as content, whatever the exit code. Interruption and
     * cancellation become error outcomes instead of exceptions.
     */
    public ToolInvocationOutcome invokeForTool(String sessionId,
                                               List<String> subcommandArgs,
                                               String stdinText,
                                               Duration timeout,
                                               boolean writeOperation,
                                               boolean attachSession) {
        DesktopControlConfigData config = properties.load();
        if (!config.enabled()) {
            return ToolInvocationOutcome.error(
                    "电脑桌面操控尚未开启。请先在桌面端「设置 -> 后端连接」或手机端「设置 -> 电脑操控」中启用，"
                            + "或在 ~/.sollenor-agent/config.json 中设置 desktopControl.enabled=true。"
            );
        }
        // Two extra slots for the optional --session flag and its value.
        List<String> fullArgs = new ArrayList<>(subcommandArgs.size() + 2);
        if (attachSession) {
            // A null or blank sessionId adds no flag, so the command runs without a session scope.
            String normalizedSession = sanitizeSessionScope(sessionId);
            if (normalizedSession != null) {
                fullArgs.add("--session");
                fullArgs.add(normalizedSession);
            }
        }
        fullArgs.addAll(subcommandArgs);
        // Tracks whether this call holds the permit, so finally releases only a permit it actually
        // took.
        boolean acquired = false;
        try {
            if (writeOperation) {
                acquired = writeLock.tryAcquire(WRITE_LOCK_WAIT_SECONDS, TimeUnit.SECONDS);
                if (!acquired) {
                    return ToolInvocationOutcome.error("当前有另一项桌面操作正在执行，请稍后再试。");
                }
            }
            DesktopCliRunner.CliExecutionResult result = cliRunner.execute(
                    config.cliPath(),
                    fullArgs,
                    stdinText,
                    timeout
            );
            if (!result.started() || result.timedOut()) {
                return ToolInvocationOutcome.error(result.failureMessage());
            }
            String stdout = result.stdout().strip();
            String stderr = result.stderr().strip();
            if (stdout.isEmpty()) {
                if (result.exitCode() == 0) {
                    // A silent success still gets a JSON body, so callers can treat every success
                    // as JSON-shaped.
                    return ToolInvocationOutcome.success("{\"ok\":true}");
                }
                return ToolInvocationOutcome.error(
                        stderr.isEmpty()
                                ? "agent-desktop 执行失败（退出码 " + result.exitCode() + "）。"
                                : "agent-desktop 执行失败：" + stderr
                );
            }
            // The notice is appended after the cut-off output, telling the model how to narrow a
            // snapshot request.
            if (result.stdoutTruncated()) {
                String notice = "\n[注意：输出已超过 24000 字符被截断。请对 snapshot 使用 "
                        + "skeleton=true、interactiveOnly=true、compact=true 或指定 rootRef / app 缩小范围。]";
                return ToolInvocationOutcome.success(stdout + notice);
            }
            return ToolInvocationOutcome.success(stdout);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag cleared by the InterruptedException, so code further up
            // the thread can still see it.
            Thread.currentThread().interrupt();
            return ToolInvocationOutcome.error("桌面操作已取消。");
        } catch (DesktopCliRunner.CommandCancelledException exception) {
            return ToolInvocationOutcome.error("桌面操作已取消。");
        } finally {
            if (acquired) {
                writeLock.release();
            }
        }
    }

    /**
     * 通过 agent-desktop 在指定应用中打开网址。
     *
     * @param validatedHttpUrl 已校验的 http(s) 地址
     */
    public ToolInvocationOutcome openUrlForTool(String app, String validatedHttpUrl) {
        // Always takes writeLock, because opening a URL changes the desktop. Unlike invokeForTool,
        // it ignores stdout and judges success by the exit code only. It uses a fixed ten-second
        // timeout instead of one from the caller.
        DesktopControlConfigData config = properties.load();
        if (!config.enabled()) {
            return ToolInvocationOutcome.error(
                    "电脑桌面操控尚未开启。请先在桌面端「设置 -> 后端连接」或手机端「设置 -> 电脑操控」中启用，"
                            + "或在 ~/.sollenor-agent/config.json 中设置 desktopControl.enabled=true。"
            );
        }
        boolean acquired = false;
        try {
            acquired = writeLock.tryAcquire(WRITE_LOCK_WAIT_SECONDS, TimeUnit.SECONDS);
            if (!acquired) {
                return ToolInvocationOutcome.error("当前有另一项桌面操作正在执行，请稍后再试。");
            }
            DesktopCliRunner.CliExecutionResult result = cliRunner.openUrl(app, validatedHttpUrl, Duration.ofSeconds(10));
            if (!result.started() || result.timedOut()) {
                return ToolInvocationOutcome.error(result.failureMessage());
            }
            // Non-zero exit is an error even when stdout has content, since no CLI output is
            // passed back here.
            if (result.exitCode() != 0) {
                String stderr = result.stderr().strip();
                return ToolInvocationOutcome.error(
                        stderr.isEmpty()
                                ? "打开网址失败（退出码 " + result.exitCode() + "）。"
                                : "打开网址失败：" + stderr
                );
            }
            // Serialized, so quotes, backslashes and control characters in app or URL stay valid JSON.
            return ToolInvocationOutcome.success(objectMapper.createObjectNode().put("ok", true)
                    .put("command", "open-url").set("data", objectMapper.createObjectNode()
                    .put("app", app).put("url", validatedHttpUrl)).toString());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return ToolInvocationOutcome.error("桌面操作已取消。");
        } catch (DesktopCliRunner.CommandCancelledException exception) {
            return ToolInvocationOutcome.error("桌面操作已取消。");
        } finally {
            if (acquired) {
                writeLock.release();
            }
        }
    }

    /**
     * Keeps only ASCII letters, digits, '-' and '_' and turns each other char into '_'. It stops
     * once 48 chars are built and adds the "chat-" prefix. For example, "a b/c" becomes
     * "chat-a_b_c". Each UTF-16 char of a non-ASCII character becomes one '_', and a 60-char id
     * gives "chat-" plus its first 48 mapped chars.
     */
    static String sanitizeSessionScope(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < sessionId.length() && builder.length() < 48; index++) {
            char ch = sessionId.charAt(index);
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '-'
                    || ch == '_') {
                builder.append(ch);
            } else {
                builder.append('_');
            }
        }
        String sanitized = builder.toString();
        return sanitized.isEmpty() ? null : "chat-" + sanitized;
    }

    /**
     * A blank version drops the " v" part entirely. For example, version "" on "macos" with state
     * "denied" gives "已检测到 agent-desktop（macos），但系统辅助功能权限未授予。". States other than granted or
     * denied are echoed verbatim.
     */
    private static String buildCheckSummary(String platform, String version, String accessibilityState) {
        String versionPart = version.isBlank() ? "" : " v" + version;
        if ("granted".equalsIgnoreCase(accessibilityState)) {
            return "已检测到 agent-desktop" + versionPart + "（" + platform + "），系统无障碍权限已就绪。";
        }
        if ("denied".equalsIgnoreCase(accessibilityState)) {
            return "已检测到 agent-desktop" + versionPart + "（" + platform + "），但系统辅助功能权限未授予。";
        }
        return "已检测到 agent-desktop" + versionPart + "（" + platform + "），辅助功能权限状态：" + accessibilityState + "。";
    }

    /**
     * content holds the CLI output on success and a user-facing message on error; ok is the only
     * way to tell them apart.
     */
    public record ToolInvocationOutcome(boolean ok, String content) {

        public static ToolInvocationOutcome success(String content) {
            return new ToolInvocationOutcome(true, content);
        }

        public static ToolInvocationOutcome error(String message) {
            return new ToolInvocationOutcome(false, message);
        }
    }
}
