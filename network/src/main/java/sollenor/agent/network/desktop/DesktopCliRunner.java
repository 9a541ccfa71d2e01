/*
 * Runs the agent-desktop command-line tool, or a system command that opens a URL, as a child
 * process and returns a CliExecutionResult. execute builds a list of candidate executables and
 * tries each one through runSingleCandidate until one starts; if none starts, it returns a
 * not-found result. runSingleCandidate starts the process and drains stdout and stderr on async
 * tasks, each with a character cap. It then writes any stdin text and waits up to the timeout. On
 * a timeout, an interrupt or a runtime error, it tears down the whole process tree and cancels
 * both readers. openUrl reuses that same path with an opener command chosen per OS.
 */
package sollenor.agent.network.desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * agent-desktop CLI 运行工具类。
 *
 * <p>负责跨平台启动子进程、捕获输出、处理超时与异常。
 *
 * <p>设计要点：
 * <ul>
 *   <li>使用 {@link ProcessBuilder} 构建命令</li>
 *   <li>候选可执行名按操作系统适配，并在 macOS 上补充常见 Homebrew 绝对路径兜底</li>
 *   <li>stdout/stderr 限制大小</li>
 *   <li>超时或中断时终止子进程树并取消输出收集任务</li>
 * </ul>
 */
@Slf4j
@Component
public class DesktopCliRunner {

    /** stdout 收集字符上限。 */
    static final int MAX_STDOUT_CHARS = 24_000;

    /** stderr 收集字符上限。 */
    static final int MAX_STDERR_CHARS = 4_000;

    /**
     * agent-desktop 命令执行结果。
     */
    public record CliExecutionResult(
            boolean started,
            boolean timedOut,
            int exitCode,
            String stdout,
            String stderr,
            boolean stdoutTruncated,
            String failureMessage
    ) {
        /**
         * Marks that no process started, with exit code -1 and empty output, so callers can tell
         * this apart from a process that ran and failed.
         */
        public static CliExecutionResult notFound(String message) {
            return new CliExecutionResult(false, false, -1, "", "", false, message);
        }

        /**
         * started is true here, but the output is empty because the readers are cancelled on
         * timeout and their partial capture is discarded.
         */
        public static CliExecutionResult timeout(String message) {
            return new CliExecutionResult(true, true, -1, "", "", false, message);
        }
    }

    /**
     * 工具调用线程被中断后抛出，触发调用方提前结束本次执行。
     */
    public static final class CommandCancelledException extends RuntimeException {
        /**
         * Unchecked, so it passes through callers that do not declare it; the original
         * InterruptedException is kept as the cause.
         */
        public CommandCancelledException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 跨平台判定操作系统。
     */
    public String hostOs() {
        // A missing os.name property yields an empty string, which normalizeOs maps to linux.
        return normalizeOs(System.getProperty("os.name", ""));
    }

    /**
     * Matches against a lowercased name; for example "Mac OS X" gives macos and "Windows 11" gives
     * windows, while null, empty or any other name falls back to linux.
     */
    static String normalizeOs(String osName) {
        String lower = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        if (lower.contains("mac") || lower.contains("darwin")) {
            return "macos";
        }
        if (lower.startsWith("windows")) {
            return "windows";
        }
        return "linux";
    }

    /**
     * 同步执行 agent-desktop 命令。
     *
     * @param configuredCliPath 配置的 CLI 路径，可为 null/blank
     * @param arguments 传入 CLI 的参数（不含程序名本身）
     * @param stdinText stdin 输入（可 null）
     * @param timeout 单次执行超时
     * @return 执行结果
     */
    public CliExecutionResult execute(
            String configuredCliPath,
            List<String> arguments,
            String stdinText,
            Duration timeout
    ) {
        // A configured path produces exactly one candidate, so there is no fallback to the default
        // names in that case.
        List<String> candidates = resolveExecutableCandidates(configuredCliPath, hostOs());
        // A null, zero or negative timeout becomes 15 seconds; for example, Duration.ZERO runs
        // with a 15 s limit.
        Duration effectiveTimeout = (timeout == null || timeout.isNegative() || timeout.isZero())
                ? Duration.ofSeconds(15)
                : timeout;

        IOException lastStartError = null;
        // Only a failure to start moves on to the next candidate; once a process starts, its
        // result is returned even for a nonzero exit code or a timeout, and runtime exceptions
        // propagate.
        for (String candidate : candidates) {
            try {
                return runSingleCandidate(candidate, arguments, stdinText, effectiveTimeout);
            } catch (ProcessStartException startException) {
                lastStartError = startException.ioCause;
            }
        }

        String message = configuredCliPath != null && !configuredCliPath.isBlank()
                ? "无法启动配置的 agent-desktop 路径（" + configuredCliPath + "），请核对文件是否存在且具备执行权限。"
                : "当前电脑未找到 agent-desktop 命令，请先安装（npm install -g agent-desktop）或在设置中指定 CLI 路径。";
        // The last start error is only logged at debug level; the caller gets just the user-facing
        // message.
        log.debug("agent-desktop 启动失败：candidates={}, error={}",
                candidates,
                lastStartError == null ? "none" : lastStartError.getMessage());
        return CliExecutionResult.notFound(message);
    }

    /**
     * 候选可执行名（含 macOS 常见绝对路径兜底）。
     */
    static List<String> resolveExecutableCandidates(String configuredCliPath, String normalizedOs) {
        // A configured path is stripped of surrounding whitespace and used on its own, with no
        // check that the file exists.
        if (configuredCliPath != null && !configuredCliPath.isBlank()) {
            return List.of(configuredCliPath.strip());
        }
        if ("windows".equals(normalizedOs)) {
            // On Windows these three names are tried in this order, with no filesystem check.
            return List.of("agent-desktop.exe", "agent-desktop.cmd", "agent-desktop");
        }
        List<String> result = new ArrayList<>();
        // The bare name goes first so the PATH lookup is tried before any absolute fallback;
        // fallbacks are added only if they exist and are executable right now.
        result.add("agent-desktop");
        if ("macos".equals(normalizedOs)) {
            addIfExecutable(result, "/opt/homebrew/bin/agent-desktop");
            addIfExecutable(result, "/usr/local/bin/agent-desktop");
        }
        // The ~/.local/bin fallback is checked on every non-Windows OS, Linux included.
        String userHome = System.getProperty("user.home", "");
        if (!userHome.isBlank()) {
            addIfExecutable(result, Path.of(userHome, ".local", "bin", "agent-desktop").toString());
        }
        return List.copyOf(result);
    }

    /**
     * Path.of or the file checks can throw runtime exceptions for odd paths; these are swallowed
     * so a bad path is simply skipped.
     */
    private static void addIfExecutable(List<String> target, String candidatePath) {
        try {
            Path path = Path.of(candidatePath);
            if (Files.isRegularFile(path) && Files.isExecutable(path)) {
                target.add(candidatePath);
            }
        } catch (RuntimeException ignored) {
            // 路径异常跳过
        }
    }

    /**
     * Start failures are wrapped in a checked ProcessStartException so execute can try the next
     * candidate; after a successful start, every exit path either returns a result or cleans up
     * before throwing.
     */
    private CliExecutionResult runSingleCandidate(
            String executable,
            List<String> arguments,
            String stdinText,
            Duration timeout
    ) throws ProcessStartException {
        List<String> command = new ArrayList<>(1 + (arguments == null ? 0 : arguments.size()));
        command.add(executable);
        if (arguments != null) {
            command.addAll(arguments);
        }
        // No shell is involved: each argument reaches the program as-is, so no quoting or
        // metacharacter expansion takes place.
        ProcessBuilder builder = new ProcessBuilder(command);
        Process process;
        // Both start out null so the catch blocks below can call cancelFuture even if a failure
        // happens before the readers exist.
        CompletableFuture<StreamCapture> stdoutFuture = null;
        CompletableFuture<StreamCapture> stderrFuture = null;
        try {
            process = builder.start();
        } catch (IOException ioException) {
            throw new ProcessStartException(ioException);
        }

        try {
            // The readers start before stdin is written and before waiting, so a child that writes
            // a lot of output cannot block on a full pipe meanwhile.
            stdoutFuture = CompletableFuture.supplyAsync(
                    () -> readStreamBounded(process.getInputStream(), MAX_STDOUT_CHARS));
            stderrFuture = CompletableFuture.supplyAsync(
                    () -> readStreamBounded(process.getErrorStream(), MAX_STDERR_CHARS));

            // The stream is closed even when stdinText is null, which sends end-of-file so a child
            // reading stdin does not wait forever.
            try (OutputStream stdin = process.getOutputStream()) {
                if (stdinText != null) {
                    stdin.write(stdinText.getBytes(StandardCharsets.UTF_8));
                    stdin.flush();
                }
            } catch (IOException writeError) {
                // 进程可能在写入前已提前退出，忽略以便后续仍能收集输出与退出码。
                log.debug("向 agent-desktop 写入 stdin 时子进程已提前关闭：{}", writeError.getMessage());
            }

            // Returns false if the child is still running when the timeout expires.
            boolean finished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (!finished) {
                terminateProcessTree(process);
                cancelFuture(stdoutFuture);
                cancelFuture(stderrFuture);
                // Any output already captured is dropped; the result carries only the timeout
                // message.
                return CliExecutionResult.timeout(
                        "agent-desktop 命令执行超时（上限 " + timeout.toSeconds() + " 秒）。");
            }

            // Each reader gets up to 3 seconds after the process exits; a reader that fails or
            // takes longer contributes empty text instead of an error.
            StreamCapture stdout = awaitCapture(stdoutFuture);
            StreamCapture stderr = awaitCapture(stderrFuture);
            // Only the stdout truncation flag is passed on; stderr's flag is not part of the
            // result.
            return new CliExecutionResult(
                    true,
                    false,
                    process.exitValue(),
                    stdout.text(),
                    stderr.text(),
                    stdout.truncated(),
                    null);
        } catch (InterruptedException interruptedException) {
            // Reached when waitFor or awaitCapture is interrupted. The interrupt flag is restored
            // after cleanup so code further up still sees it.
            terminateProcessTree(process);
            cancelFuture(stdoutFuture);
            cancelFuture(stderrFuture);
            Thread.currentThread().interrupt();
            throw new CommandCancelledException("桌面操作命令已取消", interruptedException);
        } catch (RuntimeException runtimeException) {
            // Cleans up before rethrowing so a runtime failure never leaves the child running.
            terminateProcessTree(process);
            cancelFuture(stdoutFuture);
            cancelFuture(stderrFuture);
            throw runtimeException;
        }
    }

    /**
     * Keeps the first maxChars characters. For example, with maxChars 4000, 3000 already stored
     * and a read of 2048, only 1000 are appended and truncated becomes true.
     */
    private static StreamCapture readStreamBounded(InputStream inputStream, int maxChars) {
        StringBuilder builder = new StringBuilder();
        boolean truncated = false;
        char[] buffer = new char[2048];
        // try-with-resources 关闭读取器时一并关闭底层流。
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            int read;
            while ((read = reader.read(buffer)) != -1) {
                // Once the buffer is full, reading continues but the chunks are discarded; this
                // keeps the pipe drained until end-of-file.
                if (builder.length() >= maxChars) {
                    truncated = true;
                    // 缓存已满后继续消费输出，避免子进程因管道填满而阻塞；超出部分丢弃。
                    continue;
                }
                int remaining = maxChars - builder.length();
                int toAppend = Math.min(read, remaining);
                builder.append(buffer, 0, toAppend);
                if (toAppend < read) {
                    truncated = true;
                }
            }
        } catch (IOException ignored) {
            // 子进程提前关闭时读取失败，按已采集内容返回
        }
        // An IOException ends the loop early, and whatever was already collected is returned.
        return new StreamCapture(builder.toString(), truncated);
    }

    /**
     * 短时间等待流收集器结束，限制等待上限。
     *
     * <p>响应线程中断：若调用线程被中断，立即向外抛出 {@link InterruptedException}由调用方终止子进程。
     */
    private static StreamCapture awaitCapture(CompletableFuture<StreamCapture> future) throws InterruptedException {
        try {
            // A timeout, an execution failure or a cancellation all become an empty capture; only
            // an interrupt escapes.
            return future.get(3, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // 原样外抛，由调用方终止 Process 树后再恢复中断标记
            throw interrupted;
        } catch (Exception ignored) {
            return new StreamCapture("", false);
        }
    }

    /**
     * Tolerates null because the futures may not exist yet when cleanup runs.
     */
    private static void cancelFuture(CompletableFuture<?> future) {
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * Works in two phases: a normal destroy of the descendants and then the parent, a wait of up
     * to 500 ms, and then a forcible destroy if the parent is still alive.
     */
    private static void terminateProcessTree(Process process) {
        if (process == null || !process.isAlive()) {
            return;
        }
        process.descendants().forEach(child -> {
            if (child.isAlive()) {
                child.destroy();
            }
        });
        process.destroy();
        if (process.isAlive()) {
            try {
                process.waitFor(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                // An interrupt during the grace wait is recorded and the forced phase still runs.
                Thread.currentThread().interrupt();
            }
        }
        if (process.isAlive()) {
            // Descendants are listed again here because the set may have changed since the first
            // phase.
            process.descendants().forEach(child -> {
                if (child.isAlive()) {
                    child.destroyForcibly();
                }
            });
            process.destroyForcibly();
        }
    }

    /**
     * 以子进程方式调用系统命令打开网址。
     */
    public CliExecutionResult openUrl(String app, String validatedHttpUrl, Duration timeout) {
        // The URL is passed as a single argument to an opener chosen by OS; app is used only on
        // macOS, through the -a option.
        String os = hostOs();
        List<String> command = new ArrayList<>();
        if ("macos".equals(os)) {
            command.add("/usr/bin/open");
            if (app != null && !app.isBlank()) {
                command.add("-a");
                command.add(app.strip());
            }
            command.add(validatedHttpUrl);
        } else if ("windows".equals(os)) {
            // No command shell reads the address: rundll32 hands it to the default browser as one argument.
            command.add("rundll32.exe");
            command.add("url.dll,FileProtocolHandler");
            command.add(validatedHttpUrl);
        } else {
            // Any OS that is neither macos nor windows uses xdg-open.
            command.add("xdg-open");
            command.add(validatedHttpUrl);
        }
        try {
            // Only this one opener is tried; if it cannot start, the IO error message goes into a
            // not-found result.
            return runSingleCandidate(command.get(0), command.subList(1, command.size()), null, timeout);
        } catch (ProcessStartException startException) {
            return CliExecutionResult.notFound("无法调用系统命令打开网址："
                    + startException.ioCause.getMessage());
        }
    }

    /**
     * Captured text plus a flag showing whether output beyond the cap was dropped.
     */
    private record StreamCapture(String text, boolean truncated) {
    }

    /**
     * Checked, so callers of runSingleCandidate must handle a start failure; ioCause keeps the
     * IOException for messages and logs.
     */
    private static final class ProcessStartException extends Exception {
        private final IOException ioCause;

        private ProcessStartException(IOException ioCause) {
            super(ioCause);
            this.ioCause = ioCause;
        }
    }
}
