/*
 * Turns agent tool calls into desktop GUI operations on the machine that runs the backend. Each
 * public tool method takes a nullable request record and checks its fields with the static
 * validators. It builds an ordered argument list of subcommand, options and trailing targets, then
 * hands it to DesktopControlService.invokeForTool along with the session id, optional stdin text,
 * a timeout and two flags. The outcome is mapped to a text or error ToolResultBlock. Validation
 * failures are IllegalArgumentException, caught inside each tool and returned as error blocks.
 * Apart from the injected service the class holds no state, so calls don't depend on each other.
 */
package sollenor.agent.network.desktop;

import sollenor.agent.agents.tool.AgentToolModule;

import io.agentscope.core.agent.RuntimeContext;
import io.agentscope.core.message.ToolResultBlock;
import io.agentscope.core.tool.Tool;
import io.agentscope.core.tool.ToolParam;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 通过后端所在电脑的 agent-desktop 原生辅助功能控制桌面 GUI。
 */
@Component
@RequiredArgsConstructor
public class DesktopControlTool implements AgentToolModule {

    /**
     * Read-only tools (status, apps, snapshot, find, inspect, guide) use this 15 second limit. The
     * three changing tools (action, input, window) use WRITE_TIMEOUT. waitCondition computes its
     * own limit instead.
     */
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(15);
    private static final Duration WRITE_TIMEOUT = Duration.ofSeconds(20);

    /**
     * Inclusive upper bound for both timeoutMs and delayMs in waitCondition. With the 5 second
     * margin added there, a wait call can run for at most 35 seconds.
     */
    private static final int MAX_WAIT_MS = 30_000;
    /**
     * Inclusive upper bound for snapshot maxDepth. A depth of 20 is accepted, and 0 or 21 is
     * rejected.
     */
    private static final int MAX_DEPTH = 20;

    /**
     * Matched after strip and lower-casing, so " Window " is accepted as "window". Any name not in
     * this set is rejected before the service is called.
     */
    private static final Set<String> VALID_SURFACES = Set.of(
            "window", "focused", "menu", "menubar", "sheet", "popover", "alert", "desktop",
            "taskbar", "system-tray", "quick-settings", "notification-center",
            "toolbar", "dock", "spotlight", "menu-bar-extras",
            "system-tray-overflow", "start-menu", "action-center");

    /**
     * The default get property is "text", and it has to stay in this set or a request without a
     * property would fail.
     */
    private static final Set<String> VALID_GET_PROPERTIES = Set.of(
            "text", "value", "title", "bounds", "role", "states");

    /**
     * The default is property is "visible", which is in this set for the same reason.
     */
    private static final Set<String> VALID_IS_PROPERTIES = Set.of(
            "visible", "enabled", "checked", "focused", "expanded", "selected");

    /**
     * Only used when a wait request carries an event. Values are normalized to lower case before
     * the lookup.
     */
    private static final Set<String> VALID_WAIT_EVENTS = Set.of(
            "window-opened", "window-closed", "app-launched", "app-terminated",
            "focus-changed", "surface-appeared", "surface-dismissed");

    /**
     * Predicates are only read when elementRef is present. Without an element they are ignored
     * rather than rejected.
     */
    private static final Set<String> VALID_WAIT_PREDICATES = Set.of(
            "exists", "enabled", "visible", "actionable", "value");

    private static final Set<String> VALID_SCROLL_DIRECTIONS = Set.of("up", "down", "left", "right");

    /**
     * The only collaborator. Every tool ends in invokeForTool, except open-url, which calls
     * openUrlForTool.
     */
    private final DesktopControlService service;

    @Tool(name = "desktop_status", description = "检查后端所在电脑的桌面操控环境状态、操作系统平台、无障碍权限及可选显示器信息。只读。", readOnly = true)
    public ToolResultBlock status(
            @ToolParam(name = "request", description = "可选参数；includeDisplays=true 时返回显示器列表") StatusRequest request,
            RuntimeContext context) {
        // A null request, a null includeDisplays or an explicit false all choose the plain status
        // subcommand.
        boolean includeDisplays = request != null && Boolean.TRUE.equals(request.includeDisplays());
        List<String> args = includeDisplays ? List.of("list-displays") : List.of("status");
        // No stdin text and a read timeout. Both trailing flags are false here and in guide; every
        // other invokeForTool call passes true as the last flag.
        return toResult(service.invokeForTool(sessionId(context), args, null, READ_TIMEOUT, false, false));
    }

    @Tool(name = "desktop_apps", description = "列出后端所在电脑正在运行的 GUI 应用或可见窗口（包含 windowId 和应用名）。只读。", readOnly = true)
    public ToolResultBlock apps(
            @ToolParam(name = "request", description = "view 为 apps 或 windows（默认 windows）；可选 app 按应用名过滤") AppsRequest request,
            RuntimeContext context) {
        try {
            // A blank or missing view defaults to "windows". Input is stripped and lower-cased, so
            // " Apps " selects list-apps.
            String view = (request == null || isBlank(request.view()))
                    ? "windows"
                    : request.view().strip().toLowerCase(Locale.ROOT);
            List<String> args = new ArrayList<>();
            switch (view) {
                case "apps" -> args.add("list-apps");
                case "windows" -> args.add("list-windows");
                // Thrown inside the try so the catch below turns it into an error result instead
                // of propagating.
                default -> throw new IllegalArgumentException("view 只能是 apps 或 windows");
            }
            if (request != null && !isBlank(request.app())) {
                args.add("--app");
                // The filter follows the subcommand and must not start with "-", so it cannot be
                // mistaken for another option.
                args.add(validatePlainValue(request.app(), "app"));
            }
            return toResult(service.invokeForTool(sessionId(context), args, null, READ_TIMEOUT, false, true));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    @Tool(name = "desktop_snapshot", description = "抓取指定应用、窗口或局部 @ref 的无障碍界面树（返回带 @ref 的结构化 JSON）。建议先传 skeleton=true 获取骨架，再用 rootRef 深入具体区域。只读。", readOnly = true)
    public ToolResultBlock snapshot(
            @ToolParam(name = "request", description = "可选 app、windowId、rootRef、surface、skeleton、interactiveOnly、compact、maxDepth、includeBounds") SnapshotRequest request,
            RuntimeContext context) {
        try {
            List<String> args = new ArrayList<>();
            // The subcommand goes first and all options follow it. Unlike find, a snapshot with no
            // filters is valid.
            args.add("snapshot");
            if (request != null) {
                if (!isBlank(request.app())) {
                    args.add("--app");
                    args.add(validatePlainValue(request.app(), "app"));
                }
                if (!isBlank(request.windowId())) {
                    args.add("--window-id");
                    args.add(validatePlainValue(request.windowId(), "windowId"));
                }
                if (!isBlank(request.rootRef())) {
                    args.add("--root");
                    // rootRef must start with @, as checked by validateRef, and it narrows the
                    // tree to that element.
                    args.add(validateRef(request.rootRef(), "rootRef"));
                }
                if (!isBlank(request.surface())) {
                    String surface = request.surface().strip().toLowerCase(Locale.ROOT);
                    // The lookup uses the normalized value, and the error message reports it as it
                    // was normalized.
                    if (!VALID_SURFACES.contains(surface)) {
                        throw new IllegalArgumentException("不支持的 surface：" + surface);
                    }
                    args.add("--surface");
                    args.add(surface);
                }
                if (request.maxDepth() != null) {
                    int depth = request.maxDepth();
                    // The range is inclusive on both ends. maxDepth=5 appends "--max-depth 5", and
                    // maxDepth=0 returns an error block.
                    if (depth < 1 || depth > MAX_DEPTH) {
                        throw new IllegalArgumentException("maxDepth 必须在 1 到 " + MAX_DEPTH + " 之间");
                    }
                    args.add("--max-depth");
                    args.add(Integer.toString(depth));
                }
                if (Boolean.TRUE.equals(request.skeleton())) {
                    args.add("--skeleton");
                }
                if (Boolean.TRUE.equals(request.includeBounds())) {
                    args.add("--include-bounds");
                }
                // 默认仅返回可交互控件并使用紧凑 JSON，控制返回大小。
                boolean interactiveOnly = request.interactiveOnly() == null || request.interactiveOnly();
                boolean compact = request.compact() == null || request.compact();
                if (interactiveOnly) {
                    args.add("-i");
                }
                if (compact) {
                    args.add("--compact");
                }
            } else {
                // 未传参数时默认使用 -i --compact。
                args.add("-i");
                // Matches what the branch above produces when every field of the request is null.
                args.add("--compact");
            }
            // The last flag is true here, unlike status and guide.
            return toResult(service.invokeForTool(sessionId(context), args, null, READ_TIMEOUT, false, true));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    @Tool(name = "desktop_find", description = "按角色（role）、名称（name）、文本（text）或值（value）在桌面无障碍树中搜索匹配元素并返回 @ref。只读。", readOnly = true)
    public ToolResultBlock find(
            @ToolParam(name = "request", description = "筛选条件：app、windowId、rootRef、role、name、text、value、exact") FindRequest request,
            RuntimeContext context) {
        try {
            // Find, unlike snapshot, cannot run with no request at all.
            if (request == null) {
                throw new IllegalArgumentException("find 请求参数不能为空");
            }
            List<String> args = new ArrayList<>();
            args.add("find");
            // app, windowId and rootRef scope the search, while role, name, text and value are the
            // match criteria.
            if (!isBlank(request.app())) {
                args.add("--app");
                args.add(validatePlainValue(request.app(), "app"));
            }
            if (!isBlank(request.windowId())) {
                args.add("--window-id");
                args.add(validatePlainValue(request.windowId(), "windowId"));
            }
            if (!isBlank(request.rootRef())) {
                args.add("--root");
                args.add(validateRef(request.rootRef(), "rootRef"));
            }
            if (!isBlank(request.role())) {
                args.add("--role");
                args.add(validatePlainValue(request.role(), "role"));
            }
            if (!isBlank(request.name())) {
                args.add("--name");
                // Name, text and value go through validateTextValue. They are not stripped, may
                // start with "-" and may hold up to 512 characters of free text.
                args.add(validateTextValue(request.name(), "name"));
            }
            if (!isBlank(request.text())) {
                args.add("--text");
                args.add(validateTextValue(request.text(), "text"));
            }
            if (!isBlank(request.value())) {
                args.add("--value");
                args.add(validateTextValue(request.value(), "value"));
            }
            if (Boolean.TRUE.equals(request.exact())) {
                args.add("--exact");
            }
            // A list of size 1 holds only the "find" subcommand, meaning no option was appended at
            // all.
            if (args.size() == 1) {
                throw new IllegalArgumentException("至少需要提供 role、name、text 或 value 之一");
            }
            return toResult(service.invokeForTool(sessionId(context), args, null, READ_TIMEOUT, false, true));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    @Tool(name = "desktop_inspect", description = "读取单个 @ref 元素的属性（get：text/value/title/bounds/role/states）或布尔状态（is：visible/enabled/checked/focused/expanded/selected）。只读。", readOnly = true)
    public ToolResultBlock inspect(
            @ToolParam(name = "request", description = "ref（必填）、mode（get 或 is，默认 get）、property") InspectRequest request,
            RuntimeContext context) {
        try {
            if (request == null) {
                throw new IllegalArgumentException("inspect 请求参数不能为空");
            }
            // The ref is validated before the mode, so a request with both a bad ref and a bad
            // mode reports the ref error.
            String ref = validateRef(request.ref(), "ref");
            String mode = isBlank(request.mode()) ? "get" : request.mode().strip().toLowerCase(Locale.ROOT);
            List<String> args = new ArrayList<>();
            // Both branches build the same shape: subcommand, --property, property name and then
            // the ref last. For example, mode "is" with property "checked" gives "is --property
            // checked @ref".
            switch (mode) {
                case "get" -> {
                    String property = isBlank(request.property()) ? "text" : request.property().strip().toLowerCase(Locale.ROOT);
                    if (!VALID_GET_PROPERTIES.contains(property)) {
                        throw new IllegalArgumentException("get 支持的 property 仅限：" + VALID_GET_PROPERTIES);
                    }
                    args.add("get");
                    args.add("--property");
                    args.add(property);
                    args.add(ref);
                }
                case "is" -> {
                    String property = isBlank(request.property()) ? "visible" : request.property().strip().toLowerCase(Locale.ROOT);
                    if (!VALID_IS_PROPERTIES.contains(property)) {
                        throw new IllegalArgumentException("is 支持的 property 仅限：" + VALID_IS_PROPERTIES);
                    }
                    args.add("is");
                    args.add("--property");
                    args.add(property);
                    args.add(ref);
                }
                default -> throw new IllegalArgumentException("mode 只能是 get 或 is");
            }
            return toResult(service.invokeForTool(sessionId(context), args, null, READ_TIMEOUT, false, true));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    @Tool(name = "desktop_wait", description = "等待界面元素、文本、窗口、桌面生命周期事件或短暂延时就绪（单次最多 30000ms），替代盲目重试。只读。", readOnly = true)
    public ToolResultBlock waitCondition(
            @ToolParam(name = "request", description = "可选 elementRef、predicate、value、text、windowTitle、event、app、timeoutMs、delayMs") WaitRequest request,
            RuntimeContext context) {
        try {
            if (request == null) {
                throw new IllegalArgumentException("wait 请求参数不能为空");
            }
            List<String> args = new ArrayList<>();
            args.add("wait");
            // The default is 10000 ms. The range check runs even for a pure delay, so an
            // out-of-range timeoutMs fails a delay-only request too.
            int timeoutMs = request.timeoutMs() == null ? 10_000 : request.timeoutMs();
            if (timeoutMs < 100 || timeoutMs > MAX_WAIT_MS) {
                throw new IllegalArgumentException("timeoutMs 必须在 100 到 " + MAX_WAIT_MS + " 之间");
            }

            // Set by elementRef, windowTitle, text and event. A request with none of them falls
            // back to the delay branch below.
            boolean hasCondition = false;
            if (!isBlank(request.elementRef())) {
                args.add("--element");
                args.add(validateRef(request.elementRef(), "elementRef"));
                hasCondition = true;
                // Predicate and value are only read inside this branch, so without elementRef they
                // are silently dropped.
                if (!isBlank(request.predicate())) {
                    String predicate = request.predicate().strip().toLowerCase(Locale.ROOT);
                    if (!VALID_WAIT_PREDICATES.contains(predicate)) {
                        throw new IllegalArgumentException("predicate 仅支持：" + VALID_WAIT_PREDICATES);
                    }
                    args.add("--predicate");
                    args.add(predicate);
                }
                if (!isBlank(request.value())) {
                    args.add("--value");
                    args.add(validateTextValue(request.value(), "value"));
                }
            }
            // Conditions are not exclusive. Several of them may be appended to the same wait
            // command.
            if (!isBlank(request.windowTitle())) {
                args.add("--window");
                args.add(validateTextValue(request.windowTitle(), "windowTitle"));
                hasCondition = true;
            }
            if (!isBlank(request.text())) {
                args.add("--text");
                args.add(validateTextValue(request.text(), "text"));
                hasCondition = true;
            }
            if (!isBlank(request.event())) {
                String event = request.event().strip().toLowerCase(Locale.ROOT);
                if (!VALID_WAIT_EVENTS.contains(event)) {
                    throw new IllegalArgumentException("event 仅支持：" + VALID_WAIT_EVENTS);
                }
                args.add("--event");
                args.add(event);
                hasCondition = true;
            }
            // app only scopes the wait and does not set hasCondition. A request with app alone and
            // no delayMs is rejected.
            if (!isBlank(request.app())) {
                args.add("--app");
                args.add(validatePlainValue(request.app(), "app"));
            }

            // With a condition the wait is bounded by --timeout. For example, text "Done" with no
            // timeoutMs gives "wait --text Done --timeout 10000".
            if (hasCondition) {
                args.add("--timeout");
                args.add(Integer.toString(timeoutMs));
            } else {
                if (request.delayMs() == null) {
                    throw new IllegalArgumentException("至少需要指定 elementRef、windowTitle、text、event 或 delayMs 之一");
                }
                int delay = request.delayMs();
                if (delay < 50 || delay > MAX_WAIT_MS) {
                    throw new IllegalArgumentException("delayMs 必须在 50 到 " + MAX_WAIT_MS + " 之间");
                }
                // The delay is passed as a bare positional number without --timeout. For example,
                // delayMs 500 gives "wait 500".
                args.add(Integer.toString(delay));
                // 纯延时时以延时长度作为超时基准。
                timeoutMs = delay;
            }
            // 进程超时在等待时长之外多留 5 秒。
            Duration processTimeout = Duration.ofMillis(timeoutMs + 5_000L);
            // The process limit is the wait length plus 5000 ms. The default timeout becomes 15
            // seconds, and a 50 ms delay becomes 5.05 seconds.
            return toResult(service.invokeForTool(sessionId(context), args, null, processTimeout, false, true));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    @Tool(name = "desktop_guide", description = "按需读取当前系统对应的 agent-desktop 内置操作指南（topic 为 desktop 或 platform），了解 macOS/Windows 平台差异与最佳实践。只读。", readOnly = true)
    public ToolResultBlock guide(
            @ToolParam(name = "request", description = "topic 为 desktop（核心循环）或 platform（当前 OS 差异），默认 platform") GuideRequest request,
            RuntimeContext context) {
        try {
            // A blank or missing topic defaults to "platform", and only the two topics checked
            // below are accepted.
            String topic = (request == null || isBlank(request.topic()))
                    ? "platform"
                    : request.topic().strip().toLowerCase(Locale.ROOT);
            if (!"desktop".equals(topic) && !"platform".equals(topic)) {
                throw new IllegalArgumentException("topic 只能是 desktop 或 platform");
            }
            // Fixed arguments "skills get <topic>" with the read timeout and both trailing flags
            // false.
            return toResult(service.invokeForTool(sessionId(context),
                    List.of("skills", "get", topic), null, READ_TIMEOUT, false, false));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    @Tool(name = "desktop_action", description = "对无障碍树中的 @ref 元素执行交互操作（click/double-click/right-click/focus/select/toggle/check/uncheck/expand/collapse/scroll/scroll-to）。默认无头语义执行；当需要激活输入框光标（如浏览器地址栏、网页搜索框）或目标控件不支持无头操作时传 headed=true。需要用户审批。")
    public ToolResultBlock action(
            @ToolParam(name = "request", description = "action、ref（必填）；select 传 value；scroll 传 direction 与 amount；可选 headed") ActionRequest request,
            RuntimeContext context) {
        try {
            if (request == null) {
                throw new IllegalArgumentException("action 请求参数不能为空");
            }
            // required strips before lower-casing, so " Click " selects click.
            String action = required(request.action(), "action").toLowerCase(Locale.ROOT);
            String ref = validateRef(request.ref(), "ref");
            boolean headed = Boolean.TRUE.equals(request.headed());
            List<String> args = new ArrayList<>();
            // double-click 始终以有头模式执行。
            if (headed || "double-click".equals(action)) {
                // --headed is added before the subcommand, so it is the first argument.
                // Double-click adds it even when headed is false or null.
                args.add("--headed");
            }
            switch (action) {
                // These actions take only the ref after the subcommand.
                case "click", "double-click", "right-click", "focus", "toggle",
                     "check", "uncheck", "expand", "collapse", "scroll-to" -> {
                    args.add(action);
                    args.add(ref);
                }
                case "select" -> {
                    args.add("select");
                    args.add(ref);
                    // The value is stripped by required before the text check, so surrounding
                    // spaces never reach the select command.
                    args.add(validateTextValue(required(request.value(), "value"), "value"));
                }
                case "scroll" -> {
                    String direction = isBlank(request.direction())
                            ? "down"
                            : request.direction().strip().toLowerCase(Locale.ROOT);
                    if (!VALID_SCROLL_DIRECTIONS.contains(direction)) {
                        throw new IllegalArgumentException("direction 仅支持 up、down、left、right");
                    }
                    // amount defaults to 3 when absent. 1 through 50 are accepted, and 0 or 51
                    // return an error block.
                    int amount = request.amount() == null ? 3 : request.amount();
                    if (amount < 1 || amount > 50) {
                        throw new IllegalArgumentException("amount 必须在 1 到 50 之间");
                    }
                    args.add("scroll");
                    args.add("--direction");
                    args.add(direction);
                    args.add("--amount");
                    args.add(Integer.toString(amount));
                    // The ref stays the final argument, after all scroll options.
                    args.add(ref);
                }
                default -> throw new IllegalArgumentException("不支持的桌面操作：" + action);
            }
            // The fourth flag is true for action, input and window, whose descriptions say user
            // approval is needed, and false for the read-only tools.
            return toResult(service.invokeForTool(sessionId(context), args, null, WRITE_TIMEOUT, true, true));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    @Tool(name = "desktop_input", description = "向桌面元素输入文本、设值、清空或发送按键与快捷键（mode 为 type/set-value/clear/press）。press 与默认未显式设 headed=false 的 type 会启用物理焦点投递（--headed）以确保按键不丢失；注意：若要打开网页 URL，请优先调用 desktop_window 的 open-url 动作直接精确打开网址，避免浏览器地址栏历史记录自动补全（如把 chatgpt.com 补全为 chatgpt.com/images）；若必须在地址栏 type 网址，请在网址末尾加一个空格（如 'https://chatgpt.com/ '）以抑制浏览器自动补全后再 press return。macOS 快捷键用 cmd+l/cmd+t/cmd+c，Windows 用 ctrl+l/ctrl+t/ctrl+c。需要用户审批。")
    public ToolResultBlock input(
            @ToolParam(name = "request", description = "mode（必填）；type/set-value/clear 需 ref；type/set-value 需 text；press 需 combo 与可选 app/windowId；可选 headed") InputRequest request,
            RuntimeContext context) {
        try {
            if (request == null) {
                throw new IllegalArgumentException("input 请求参数不能为空");
            }
            // Mode is stripped and lower-cased before the switch, so "TYPE" selects type.
            String mode = required(request.mode(), "mode").toLowerCase(Locale.ROOT);
            List<String> args = new ArrayList<>();
            // press 与 type 默认以 --headed 派发，可由 headed 显式覆盖。
            boolean defaultHeadedMode = "press".equals(mode) || "type".equals(mode);
            // An explicit headed value always wins over the default. type with headed=false gets
            // no flag, and clear with headed=true gets one.
            boolean useHeaded = request.headed() != null ? request.headed() : defaultHeadedMode;
            if (useHeaded) {
                args.add("--headed");
            }
            // Stays null for clear and press, so only type and set-value send anything on stdin.
            String stdinText = null;
            switch (mode) {
                case "type" -> {
                    String ref = validateRef(request.ref(), "ref");
                    // Only null is rejected here. The text is not length-checked and may be empty,
                    // because it travels on stdin rather than as an argument.
                    if (request.text() == null) {
                        throw new IllegalArgumentException("type 模式必须提供 text");
                    }
                    args.add("type");
                    // --stdin goes before the ref, so the typed text never appears in the argument
                    // list.
                    args.add("--stdin");
                    args.add(ref);
                    // Only type rewrites the text. "example.com" becomes "example.com/ ", while
                    // set-value below passes its text unchanged.
                    stdinText = preventBrowserOmniboxAutocomplete(request.text());
                }
                case "set-value" -> {
                    String ref = validateRef(request.ref(), "ref");
                    if (request.text() == null) {
                        throw new IllegalArgumentException("set-value 模式必须提供 text");
                    }
                    args.add("set-value");
                    args.add("--stdin");
                    args.add(ref);
                    stdinText = request.text();
                }
                case "clear" -> {
                    String ref = validateRef(request.ref(), "ref");
                    args.add("clear");
                    args.add(ref);
                }
                case "press" -> {
                    // The combo is stripped and checked as a plain value, so "cmd+l" passes but
                    // anything starting with "-" is rejected.
                    String combo = validatePlainValue(required(request.combo(), "combo"), "combo");
                    args.add("press");
                    if (!isBlank(request.app())) {
                        args.add("--app");
                        args.add(validatePlainValue(request.app(), "app"));
                    }
                    if (!isBlank(request.windowId())) {
                        args.add("--window-id");
                        args.add(validatePlainValue(request.windowId(), "windowId"));
                    }
                    // The combo comes last, after any optional app or window scope.
                    args.add(combo);
                }
                default -> throw new IllegalArgumentException("mode 只能是 type、set-value、clear 或 press");
            }
            // stdinText is non-null only for type and set-value.
            return toResult(service.invokeForTool(sessionId(context), args, stdinText, WRITE_TIMEOUT, true, true));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    @Tool(name = "desktop_window", description = "管理后端所在电脑的应用与窗口（launch/open-url/close-app/focus-window/minimize/maximize/restore/resize-window/move-window）。访问网页时优先使用 action=open-url（传 url 与可选浏览器 app 如 'Google Chrome'），可直接精确打开目标网址，避免在浏览器地址栏打字触发历史记录自动补全错误路径。close-app 仅优雅退出，不强杀进程。需要用户审批。")
    public ToolResultBlock window(
            @ToolParam(name = "request", description = "action（必填）及对应目标 app、url（open-url 必填，仅限 http/https）、windowId、title、width/height、x/y") WindowRequest request,
            RuntimeContext context) {
        try {
            if (request == null) {
                throw new IllegalArgumentException("window 请求参数不能为空");
            }
            // Stripped and lower-cased like the other action selectors.
            String action = required(request.action(), "action").toLowerCase(Locale.ROOT);
            List<String> args = new ArrayList<>();
            switch (action) {
                case "launch" -> {
                    // --activate comes before the app name, and any --arg URL follows it.
                    args.add("launch");
                    // 显式激活启动的应用。
                    args.add("--activate");
                    args.add(validatePlainValue(required(request.app(), "app"), "app"));
                    // launch 可携带 URL 作为启动参数。
                    if (!isBlank(request.url())) {
                        args.add("--arg");
                        args.add(validateHttpUrl(request.url()));
                    }
                }
                case "open-url" -> {
                    // 规范化并校验 URL，交由 service.openUrlForTool 打开；未指定 app 时使用 Google Chrome。
                    String url = validateHttpUrl(required(request.url(), "url"));
                    // A blank app falls back to a fixed browser name. openUrlForTool takes no
                    // session id or timeout, and this branch returns early, skipping the shared
                    // call at the end.
                    String app = isBlank(request.app()) ? "Google Chrome" : validatePlainValue(request.app(), "app");
                    return toResult(service.openUrlForTool(app, url));
                }
                case "close-app" -> {
                    args.add("close-app");
                    args.add(validatePlainValue(required(request.app(), "app"), "app"));
                }
                case "focus-window" -> {
                    args.add("focus-window");
                    // Adds --app and/or --window-id and reports whether either was added. A title
                    // alone also counts as a target.
                    boolean hasTarget = appendWindowTarget(args, request.app(), request.windowId());
                    if (!isBlank(request.title())) {
                        args.add("--title");
                        args.add(validateTextValue(request.title(), "title"));
                        // The title goes through validateTextValue, so it may contain spaces and
                        // leading dashes.
                        hasTarget = true;
                    }
                    if (!hasTarget) {
                        throw new IllegalArgumentException("focus-window 至少需要 app、windowId 或 title 之一");
                    }
                }
                case "minimize", "maximize", "restore" -> {
                    args.add(action);
                    if (!appendWindowTarget(args, request.app(), request.windowId())) {
                        throw new IllegalArgumentException(action + " 至少需要 app 或 windowId 之一");
                    }
                }
                case "resize-window" -> {
                    // The null checks must come first, because the range test unboxes the Integers
                    // and would throw NullPointerException on null.
                    if (request.width() == null || request.height() == null) {
                        throw new IllegalArgumentException("resize-window 必须提供 width 和 height");
                    }
                    // Both sizes are inclusive from 100 to 10000 pixels. For example, width 99 is
                    // rejected.
                    if (request.width() < 100 || request.width() > 10_000
                            || request.height() < 100 || request.height() > 10_000) {
                        throw new IllegalArgumentException("窗口尺寸必须在 100 到 10000 像素之间");
                    }
                    // Argument order is subcommand, then the target options, then --width and
                    // --height.
                    args.add("resize-window");
                    if (!appendWindowTarget(args, request.app(), request.windowId())) {
                        throw new IllegalArgumentException("resize-window 至少需要 app 或 windowId 之一");
                    }
                    args.add("--width");
                    args.add(Integer.toString(request.width()));
                    args.add("--height");
                    args.add(Integer.toString(request.height()));
                }
                case "move-window" -> {
                    if (request.x() == null || request.y() == null) {
                        throw new IllegalArgumentException("move-window 必须提供 x 和 y");
                    }
                    // Both coordinates must lie in the inclusive range -10000 to 20000.
                    if (request.x() < -10_000 || request.x() > 20_000
                            || request.y() < -10_000 || request.y() > 20_000) {
                        throw new IllegalArgumentException("窗口坐标超出合理范围");
                    }
                    args.add("move-window");
                    if (!appendWindowTarget(args, request.app(), request.windowId())) {
                        throw new IllegalArgumentException("move-window 至少需要 app 或 windowId 之一");
                    }
                    // The joined form keeps a negative value inside one token, such as "--x=-50",
                    // instead of a separate token that starts with a dash.
                    args.add("--x=" + request.x());
                    args.add("--y=" + request.y());
                }
                default -> throw new IllegalArgumentException("不支持的窗口操作：" + action);
            }
            return toResult(service.invokeForTool(sessionId(context), args, null, WRITE_TIMEOUT, true, true));
        } catch (IllegalArgumentException exception) {
            return ToolResultBlock.error(exception.getMessage());
        }
    }

    /**
     * Appends the app and window-id options for whichever values are present, and returns true if
     * at least one was added. Callers use the boolean to reject targetless window actions.
     */
    private static boolean appendWindowTarget(List<String> args, String app, String windowId) {
        boolean added = false;
        if (!isBlank(app)) {
            args.add("--app");
            args.add(validatePlainValue(app, "app"));
            added = true;
        }
        if (!isBlank(windowId)) {
            args.add("--window-id");
            args.add(validatePlainValue(windowId, "windowId"));
            added = true;
        }
        return added;
    }

    /**
     * A missing context yields a null session id, which is passed on to the service unchanged.
     */
    private static String sessionId(RuntimeContext context) {
        return context == null ? null : context.getSessionId();
    }

    /**
     * Maps a successful outcome to a text block and any other outcome to an error block, with the
     * same content either way.
     */
    private static ToolResultBlock toResult(DesktopControlService.ToolInvocationOutcome outcome) {
        return outcome.ok()
                ? ToolResultBlock.text(outcome.content())
                : ToolResultBlock.error(outcome.content());
    }

    /**
     * Whitespace-only strings count as blank, just like null.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Returns the stripped value, so every caller works with trimmed input. Null, empty or
     * whitespace-only input throws with the field name.
     */
    private static String required(String value, String fieldName) {
        if (isBlank(value)) {
            throw new IllegalArgumentException("缺少必填参数：" + fieldName);
        }
        return value.strip();
    }

    /**
     * 校验无障碍引用标识：须以 {@code @} 开头、不超过 128 个字符且不含控制字符。
     */
    private static String validateRef(String ref, String fieldName) {
        String value = required(ref, fieldName);
        // For example, "@s1:e5" passes and "s1:e5" is rejected. The length limit counts the
        // stripped value.
        if (!value.startsWith("@") || value.length() > 128 || containsControlChars(value)) {
            throw new IllegalArgumentException(fieldName + " 必须是合法的 @ref 标识（例如 @s1234abcd:e5）");
        }
        return value;
    }

    /**
     * Stripped, at most 256 characters and free of control characters. A leading "-" is rejected
     * so the value cannot look like an option.
     */
    private static String validatePlainValue(String raw, String fieldName) {
        String value = required(raw, fieldName);
        if (value.startsWith("-") || value.length() > 256 || containsControlChars(value)) {
            throw new IllegalArgumentException("参数 " + fieldName + " 格式非法");
        }
        return value;
    }

    /**
     * Unlike the other validators this keeps surrounding whitespace, so " " passes. It rejects
     * only empty input, more than 512 chars or a NUL character, and allows newlines and tabs.
     */
    private static String validateTextValue(String raw, String fieldName) {
        if (raw == null || raw.isEmpty()) {
            throw new IllegalArgumentException("参数 " + fieldName + " 不能为空");
        }
        if (raw.length() > 512 || raw.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("参数 " + fieldName + " 长度超限或包含非法字符");
        }
        return raw;
    }

    /**
     * 校验并规范化目标 URL，仅允许 http/https，避免危险协议（javascript:、file: 等）。
     * 当缺少协议但形如域名时，自动补 https:// 再行校验。
     */
    static String validateHttpUrl(String rawUrl) {
        String value = required(rawUrl, "url");
        // Spaces are rejected outright, so a URL must already be percent-encoded.
        if (value.length() > 2048 || containsControlChars(value) || value.contains(" ")) {
            throw new IllegalArgumentException("参数 url 格式非法");
        }
        if (!value.contains("://") && value.matches("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}(/.*)?$")) {
            value = "https://" + value;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed syntax, which the catch
            // below handles.
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                    || isBlank(uri.getHost())) {
                throw new IllegalArgumentException("url 仅支持合法的 http:// 或 https:// 网址");
            }
            // toASCIIString percent-encodes any non-ASCII characters in the returned URL.
            return uri.toASCIIString();
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("url 仅支持合法的 http:// 或 https:// 网址");
        }
    }

    /**
     * 抑制浏览器地址栏的历史记录自动补全。
     *
     * <p>当输入为纯域名（可带 {@code http://}/{@code https://} 前缀与末尾 {@code /}）时，
     * 补齐末尾 {@code /} 并追加一个空格；其他输入原样返回。
     */
    static String preventBrowserOmniboxAutocomplete(String text) {
        // Null passes through, although input() only calls this after rejecting a null text.
        if (text == null) {
            return null;
        }
        String stripped = text.strip();
        if (stripped.matches("^(https?://)?[A-Za-z0-9.-]+\\.[A-Za-z]{2,}/?$")) {
            String withSlash = stripped.endsWith("/") ? stripped : stripped + "/";
            return withSlash + " ";
        }
        // Non-matching input is returned as given, without stripping.
        return text;
    }

    /**
     * Flags every char below 0x20, including tab, newline and carriage return, plus DEL (0x7f).
     */
    private static boolean containsControlChars(String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 0x20 || ch == 0x7f) {
                return true;
            }
        }
        return false;
    }

    /**
     * The request records have only nullable components. The tools treat null as absent or apply
     * their own defaults.
     */
    public record StatusRequest(Boolean includeDisplays) {
    }

    public record AppsRequest(String view, String app) {
    }

    public record SnapshotRequest(String app, String windowId, String rootRef, String surface,
                                  Boolean skeleton, Boolean interactiveOnly, Boolean compact,
                                  Integer maxDepth, Boolean includeBounds) {
    }

    public record FindRequest(String app, String windowId, String rootRef, String role, String name,
                              String text, String value, Boolean exact) {
    }

    public record InspectRequest(String ref, String mode, String property) {
    }

    /**
     * Only elementRef, windowTitle, text and event count as wait conditions. delayMs is read only
     * when none of them is set.
     */
    public record WaitRequest(String elementRef, String predicate, String value, String text,
                              String windowTitle, String event, String app, Integer timeoutMs,
                              Integer delayMs) {
    }

    public record GuideRequest(String topic) {
    }

    /**
     * value is used only by select, and direction and amount only by scroll.
     */
    public record ActionRequest(String action, String ref, String value, String direction,
                                Integer amount, Boolean headed) {
    }

    /**
     * combo, app and windowId are read only in press mode, while ref and text are read by the
     * other modes.
     */
    public record InputRequest(String mode, String ref, String text, String combo,
                               String app, String windowId, Boolean headed) {
    }

    /**
     * Each action reads its own subset of these components and ignores the rest.
     */
    public record WindowRequest(String action, String app, String url, String windowId, String title,
                                Integer width, Integer height, Integer x, Integer y) {
    }
}
