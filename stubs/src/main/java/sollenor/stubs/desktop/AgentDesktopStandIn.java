/*
 * Each call runs as one process. `main` loads the pretend desktop from the properties file if it
 * exists, the constructor splits the arguments into options and positional words, and `run`
 * dispatches on the first positional word, reading and changing the loaded `Properties`. The state
 * file is written back only when `run` returns: a command that throws `IllegalArgumentException`
 * or `IllegalStateException` prints the error envelope and exits 1 without saving, and an
 * interrupted `wait` exits 130 with no output. A window exists only while its `w<n>.app` key does,
 * with its title, state and bounds under sibling `w<n>.` keys and element values and check marks
 * under `@w<n>:e<k>` keys. Replies are built as maps and lists and printed by the class's own JSON
 * writer, which sorts object keys.
 */
package sollenor.stubs.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in for the {@code agent-desktop} CLI, used by tests and manual tries instead of the real
 * command (the {@code stubs/agent-desktop} script runs it). It answers the calls the backend's
 * {@code DesktopCliRunner} makes, one process a call, with the JSON envelope the backend reads
 * ({@code {"ok":true,"command":..,"data":..}} or {@code {"ok":false,"error":{"message","suggestion"}}}
 * with exit code 1), and does the work on a small pretend desktop kept in a properties file
 * ({@code AGENT_DESKTOP_STATE}, default {@code <tmp>/agent-desktop-stand-in.properties}): launched
 * apps get a window each ({@code w1}, {@code w2}, ...) holding a text field {@code @w1:e1} and a
 * button {@code @w1:e2}; window, focus, value and check state change as the commands say.
 */
public final class AgentDesktopStandIn {

    private static final String VERSION = "0.1.0-stand-in";
    private static final String[] ELEMENTS = {"e1", "textfield", "Input", "e2", "button", "OK"};

    private final Properties state = new Properties();
    private final List<String> args;
    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<String> positional = new ArrayList<>();

    private AgentDesktopStandIn(List<String> args) {
        this.args = args;
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.startsWith("--") && arg.contains("=")) {
                options.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else if (arg.startsWith("-") && !arg.matches("-\\d+")) {
                boolean flag = i + 1 >= args.size() || args.get(i + 1).startsWith("-") || !takesValue(arg);
                options.put(arg.replaceFirst("^--?", ""), flag ? "true" : args.get(++i));
            } else {
                positional.add(arg);
            }
        }
    }

    public static void main(String[] argv) throws IOException {
        Path file = Path.of(System.getenv().getOrDefault("AGENT_DESKTOP_STATE",
                Path.of(System.getProperty("java.io.tmpdir"), "agent-desktop-stand-in.properties").toString()));
        AgentDesktopStandIn cli = new AgentDesktopStandIn(List.of(argv));
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                cli.state.load(in);
            }
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        String command = cli.positional.isEmpty() ? "" : cli.positional.getFirst();
        try {
            Object data = cli.run();
            try (OutputStream stream = Files.newOutputStream(file)) {
                cli.state.store(stream, "agent-desktop stand-in state");
            }
            out.println(json(Map.of("ok", true, "command", command, "data", data)));
        } catch (IllegalArgumentException | IllegalStateException failure) {
            out.println(json(Map.of("ok", false, "command", command, "error", Map.of("message", failure.getMessage(),
                    "suggestion", failure instanceof IllegalArgumentException ? "run list-windows or snapshot first" : ""))));
            System.exit(1);
        } catch (InterruptedException interrupted) {
            System.exit(130);
        }
    }

    private static boolean takesValue(String option) {
        return !List.of("-i", "--compact", "--skeleton", "--include-bounds", "--exact", "--headed", "--stdin",
                "--activate", "--request", "--guide").contains(option);
    }

    private Object run() throws IOException, InterruptedException {
        String command = positional.isEmpty() ? "" : positional.getFirst();
        String target = positional.isEmpty() ? null : positional.getLast();
        return switch (command) {
            case "status" -> Map.of("version", VERSION, "platform", platform(), "permissions", Map.of(
                    "accessibility", Map.of("state", accessibility()), "screen_recording", Map.of("state", accessibility())));
            case "permissions" -> {
                if (options.containsKey("request")) {
                    state.setProperty("accessibility", "granted");
                    yield Map.of("accessibility", Map.of("state", accessibility()));
                }
                yield Map.of("guide", "granted".equals(accessibility()) ? "not_needed" : "started",
                        "accessibility", Map.of("state", accessibility()));
            }
            case "list-displays" -> Map.of("displays", List.of(Map.of("id", 1, "primary", true,
                    "bounds", bounds(state.getProperty("display", "0,0,1920,1080")))));
            case "list-apps" -> {
                Map<String, Integer> apps = new LinkedHashMap<>();
                windows().forEach(window -> apps.merge(app(window), 1, Integer::sum));
                yield Map.of("apps", apps.entrySet().stream().map(app -> Map.of("name", app.getKey(),
                        "windows", app.getValue())).toList());
            }
            case "list-windows" -> Map.of("windows", windows().stream().map(this::window).toList());
            case "launch" -> {
                String window = "w" + (Integer.parseInt(state.getProperty("next", "0")) + 1);
                state.setProperty("next", window.substring(1));
                String title = target + (options.containsKey("arg") ? " - " + options.get("arg") : "");
                set(window, "app", target);
                set(window, "title", title);
                set(window, "state", "normal");
                set(window, "bounds", "100,100,800,600");
                state.setProperty("focused", window);
                yield Map.of("app", target, "windowId", window, "title", title);
            }
            case "close-app" -> {
                List<String> closed = windows().stream().filter(window -> app(window).equals(target)).toList();
                if (closed.isEmpty()) {
                    throw new IllegalArgumentException("app is not running: " + target);
                }
                closed.forEach(window -> state.keySet().removeIf(key -> key.toString().startsWith(window + ".")
                        || key.toString().startsWith("@" + window + ":")));
                if (closed.contains(state.getProperty("focused"))) {
                    state.remove("focused");
                }
                yield Map.of("app", target, "closedWindows", closed);
            }
            case "focus-window", "minimize", "maximize", "restore", "resize-window", "move-window" -> {
                String window = findWindow();
                switch (command) {
                    case "focus-window" -> state.setProperty("focused", window);
                    case "minimize" -> set(window, "state", "minimized");
                    case "maximize" -> set(window, "state", "maximized");
                    case "restore" -> set(window, "state", "normal");
                    default -> {
                        String[] bounds = get(window, "bounds").split(",");
                        set(window, "bounds", command.equals("move-window")
                                ? options.get("x") + "," + options.get("y") + "," + bounds[2] + "," + bounds[3]
                                : bounds[0] + "," + bounds[1] + "," + options.get("width") + "," + options.get("height"));
                    }
                }
                yield window(window);
            }
            case "snapshot" -> Map.of("windows", scope().stream().map(window -> Map.of("windowId", window,
                    "title", get(window, "title"), "children", elements(window, options.get("root")))).toList());
            case "find" -> Map.of("matches", scope().stream()
                    .flatMap(window -> elements(window, options.get("root")).stream()).filter(this::matches).toList());
            case "get", "is" -> inspect(command, element(target));
            case "click", "double-click", "right-click", "focus", "expand", "collapse", "scroll-to", "scroll",
                 "toggle", "check", "uncheck", "select", "clear", "type", "set-value" -> act(command, positional.get(1));
            case "press" -> {
                String window = options.containsKey("app") || options.containsKey("window-id")
                        ? findWindow() : state.getProperty("focused");
                if (window == null) {
                    throw new IllegalStateException("no focused window");
                }
                yield Map.of("combo", target, "windowId", window);
            }
            case "wait" -> waitFor();
            case "skills" -> Map.of("topic", target, "content", "desktop".equals(target)
                    ? "Loop: list-windows, snapshot -i --compact, act on an @ref, snapshot again. Commands: "
                    + "status list-displays list-apps list-windows launch close-app focus-window minimize maximize "
                    + "restore resize-window move-window snapshot find get is click type set-value clear press wait"
                    : "Platform " + platform() + ": refs are @<windowId>:<element>; windows are w1, w2, ...");
            default -> throw new IllegalStateException("unknown command: " + String.join(" ", args));
        };
    }

    private Object inspect(String command, Map<String, Object> element) {
        String property = options.get("property");
        String window = element.get("ref").toString().substring(1, element.get("ref").toString().indexOf(':'));
        Object value = switch (property) {
            case "text", "title" -> element.get("name");
            case "focused" -> window.equals(state.getProperty("focused"));
            case "visible" -> !"minimized".equals(get(window, "state"));
            case "enabled" -> true;
            case "bounds" -> bounds(get(window, "bounds"));
            case "states", "expanded", "selected" -> command.equals("is") ? false : List.of();
            default -> element.get(property);
        };
        return Map.of("ref", element.get("ref"), "property", property, "value", value);
    }

    private Object act(String command, String ref) throws IOException {
        Map<String, Object> element = element(ref);
        String key = element.get("ref") + (List.of("toggle", "check", "uncheck").contains(command) ? ".checked" : ".value");
        switch (command) {
            case "toggle" -> state.setProperty(key, String.valueOf(!Boolean.parseBoolean(state.getProperty(key))));
            case "check", "uncheck" -> state.setProperty(key, String.valueOf(command.equals("check")));
            case "select" -> state.setProperty(key, positional.get(positional.size() - 1));
            case "clear" -> state.remove(key);
            case "type" -> state.setProperty(key, state.getProperty(key, "") + stdin());
            case "set-value" -> state.setProperty(key, stdin());
            default -> state.setProperty("focused", ref.substring(1, ref.indexOf(':')));
        }
        return Map.of("ref", ref, "action", command, "headed", options.containsKey("headed"),
                "element", element(ref));
    }

    private Object waitFor() throws InterruptedException {
        if (!options.containsKey("timeout")) {
            Thread.sleep(Long.parseLong(positional.getLast()));
            return Map.of("waitedMs", Long.parseLong(positional.getLast()));
        }
        boolean met = (!options.containsKey("element") || elementOrNull(options.get("element")) != null)
                && (!options.containsKey("window") || windows().stream()
                        .anyMatch(window -> get(window, "title").contains(options.get("window"))))
                && (!options.containsKey("text") || windows().stream().flatMap(window -> elements(window, null).stream())
                        .anyMatch(element -> String.valueOf(element.get("value")).contains(options.get("text"))))
                && (!options.containsKey("app") || windows().stream().anyMatch(window -> app(window).equals(options.get("app"))));
        if (!met) {
            throw new IllegalStateException("wait condition not met within " + options.get("timeout") + " ms");
        }
        return Map.of("met", true);
    }

    private boolean matches(Map<String, Object> element) {
        return matches("role", element.get("role")) && matches("name", element.get("name"))
                && matches("value", element.get("value"))
                && (matches("text", element.get("name")) || matches("text", element.get("value")));
    }

    private boolean matches(String option, Object actual) {
        String wanted = options.get(option);
        return wanted == null || (options.containsKey("exact") ? actual.equals(wanted)
                : actual.toString().toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT)));
    }

    private List<String> scope() {
        return windows().stream().filter(window -> (!options.containsKey("app") || app(window).equals(options.get("app")))
                && (!options.containsKey("window-id") || window.equals(options.get("window-id")))
                && (!options.containsKey("root") || options.get("root").startsWith("@" + window + ":"))).toList();
    }

    private String findWindow() {
        return windows().stream().filter(window -> (!options.containsKey("app") || app(window).equals(options.get("app")))
                        && (!options.containsKey("window-id") || window.equals(options.get("window-id")))
                        && (!options.containsKey("title") || get(window, "title").contains(options.get("title"))))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no such window"));
    }

    private List<Map<String, Object>> elements(String window, String root) {
        List<Map<String, Object>> elements = new ArrayList<>();
        for (int i = 0; i < ELEMENTS.length; i += 3) {
            String ref = "@" + window + ":" + ELEMENTS[i];
            if (root == null || root.equals(ref) || root.equals("@" + window + ":root")) {
                elements.add(Map.of("ref", ref, "role", ELEMENTS[i + 1], "name", ELEMENTS[i + 2],
                        "value", state.getProperty(ref + ".value", ""),
                        "checked", Boolean.parseBoolean(state.getProperty(ref + ".checked"))));
            }
        }
        return elements;
    }

    private Map<String, Object> element(String ref) {
        Map<String, Object> element = elementOrNull(ref);
        if (element == null) {
            throw new IllegalArgumentException("no element " + ref);
        }
        return element;
    }

    private Map<String, Object> elementOrNull(String ref) {
        int colon = ref.indexOf(':');
        String window = colon > 1 ? ref.substring(1, colon) : "";
        return windows().contains(window) ? elements(window, ref).stream().findFirst().orElse(null) : null;
    }

    private Map<String, Object> window(String window) {
        return Map.of("windowId", window, "app", app(window), "title", get(window, "title"),
                "state", get(window, "state"), "focused", window.equals(state.getProperty("focused")),
                "bounds", bounds(get(window, "bounds")));
    }

    private List<String> windows() {
        TreeSet<String> windows = new TreeSet<>((a, b) -> Integer.compare(Integer.parseInt(a.substring(1)),
                Integer.parseInt(b.substring(1))));
        state.stringPropertyNames().stream().filter(key -> key.matches("w\\d+\\.app"))
                .forEach(key -> windows.add(key.substring(0, key.indexOf('.'))));
        return List.copyOf(windows);
    }

    private static Map<String, Integer> bounds(String text) {
        String[] parts = text.split(",");
        return Map.of("x", Integer.parseInt(parts[0]), "y", Integer.parseInt(parts[1]),
                "width", Integer.parseInt(parts[2]), "height", Integer.parseInt(parts[3]));
    }

    private String app(String window) {
        return get(window, "app");
    }

    private String get(String window, String field) {
        return state.getProperty(window + "." + field, "");
    }

    private void set(String window, String field, String value) {
        state.setProperty(window + "." + field, value);
    }

    private String accessibility() {
        return state.getProperty("accessibility", "granted");
    }

    private static String platform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("mac") ? "macos" : os.startsWith("windows") ? "windows" : "linux";
    }

    private static String stdin() throws IOException {
        return new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Writes maps, lists, strings, numbers and booleans as JSON. */
    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<String> fields = new ArrayList<>();
            new java.util.TreeMap<>(map).forEach((key, field) -> fields.add(json(key) + ":" + json(field)));
            return "{" + String.join(",", fields) + "}";
        }
        if (value instanceof List<?> list) {
            return "[" + String.join(",", list.stream().map(AgentDesktopStandIn::json).toList()) + "]";
        }
        if (value instanceof String text) {
            StringBuilder quoted = new StringBuilder("\"");
            text.chars().forEach(ch -> quoted.append(ch == '"' || ch == '\\' ? "\\" + (char) ch
                    : ch < 0x20 ? String.format("\\u%04x", ch) : String.valueOf((char) ch)));
            return quoted.append('"').toString();
        }
        return String.valueOf(value);
    }
}
