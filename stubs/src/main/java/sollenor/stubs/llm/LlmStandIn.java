/*
 * Parses each chat-completion request, picks the reply with answer, and writes it either as one
 * JSON body or as a server-sent event stream of chunks that ends with a [DONE] event; nothing is
 * kept between requests.
 */
package sollenor.stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import sollenor.stubs.StandInServer;

/**
 * Stand-in for an OpenAI-compatible LLM server, used by tests and manual tries instead of a real
 * model. It serves {@code POST /v1/chat/completions} (streaming and not), as called by agentscope's
 * {@code OpenAIChatModel}, and derives every answer from the request:
 * <ul>
 *   <li>last message is a tool result: a text folding in the result ({@code Tool <name> returned: ...});
 *   <li>an offered tool's name appears in the last user text: one call of that tool, with the JSON
 *       object that follows the name in the text as arguments (e.g. {@code desktop_window {"request":
 *       {"action": "launch", "app": "Notes"}}}), else arguments built from its JSON-schema parameters;
 *   <li>{@code response_format} asks for JSON: a JSON object of the asked shape, filled from the
 *       last user text;
 *   <li>otherwise {@code Echo: <last user text>}, plus {@code [n image(s)]} when images came along
 *       and {@code (n earlier message(s))} when the conversation had earlier turns.
 * </ul>
 * Start it with {@code main} (port argument, default 18091) or in-process with {@link #start(int)};
 * point the client's base URL at {@link #baseUrl()}.
 */
public final class LlmStandIn extends StandInServer {

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private LlmStandIn(int port) {
        super(port);
        listen(Map.of("/v1/chat/completions", LlmStandIn::chatCompletions));
    }

    public static void main(String[] args) {
        LlmStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 18091);
        System.out.println("LLM stand-in listening, base URL " + standIn.baseUrl());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static LlmStandIn start(int port) {
        return new LlmStandIn(port);
    }

    /** Base URL for agentscope's OpenAIChatModel; it appends {@code /chat/completions}. */
    @Override
    public String baseUrl() {
        return super.baseUrl() + "/v1";
    }

    private record ToolCall(String id, String name, String arguments) {}

    private record Answer(String text, List<ToolCall> toolCalls) {}

    /**
     * Unlike the OpenAI API, which answers 401 when the bearer key is missing or invalid, this
     * handler never reads the Authorization header, so a request with any key or with none is
     * served.
     */
    private static void chatCompletions(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", error("use POST"));
                return;
            }
            JsonNode request;
            try {
                request = JSON.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                send(exchange, 400, "application/json", error("request body is not JSON: " + e.getMessage()));
                return;
            }
            Answer answer = answer(request);
            String id = "chatcmpl-" + UUID.randomUUID();
            String model = request.path("model").asText("");
            long created = System.currentTimeMillis() / 1000;
            String finishReason = answer.toolCalls().isEmpty() ? "stop" : "tool_calls";
            ObjectNode usage = usage(request, answer);

            if (!request.path("stream").asBoolean(false)) {
                ObjectNode message = NODES.objectNode().put("role", "assistant");
                if (answer.toolCalls().isEmpty()) {
                    message.put("content", answer.text());
                } else {
                    message.putNull("content");
                    ArrayNode calls = message.putArray("tool_calls");
                    for (ToolCall call : answer.toolCalls()) {
                        calls.add(toolCallNode(call, null, call.arguments()));
                    }
                }
                ObjectNode body = envelope(id, "chat.completion", created, model);
                body.putArray("choices").addObject()
                        .put("index", 0)
                        .<ObjectNode>set("message", message)
                        .put("finish_reason", finishReason);
                body.set("usage", usage);
                send(exchange, 200, "application/json", body);
                return;
            }

            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            List<ObjectNode> chunks = new ArrayList<>();
            chunks.add(chunk(NODES.objectNode().put("role", "assistant").put("content", ""), null));
            if (answer.toolCalls().isEmpty()) {
                for (String piece : answer.text().split("(?<=\\s)")) {
                    chunks.add(chunk(NODES.objectNode().put("content", piece), null));
                }
            }
            for (int i = 0; i < answer.toolCalls().size(); i++) {
                ToolCall call = answer.toolCalls().get(i);
                ObjectNode head = toolCallNode(call, i, "");
                chunks.add(chunk(NODES.objectNode().set("tool_calls", NODES.arrayNode().add(head)), null));
                String args = call.arguments();
                int half = args.length() / 2;
                for (String piece : List.of(args.substring(0, half), args.substring(half))) {
                    ObjectNode fragment = NODES.objectNode().put("index", i);
                    fragment.putObject("function").put("arguments", piece);
                    chunks.add(chunk(NODES.objectNode().set("tool_calls", NODES.arrayNode().add(fragment)), null));
                }
            }
            chunks.add(chunk(NODES.objectNode(), finishReason));
            for (ObjectNode chunk : chunks) {
                ObjectNode body = envelope(id, "chat.completion.chunk", created, model);
                body.set("choices", NODES.arrayNode().add(chunk));
                event(out, JSON.writeValueAsString(body));
            }
            // When include_usage is set, the OpenAI API puts a null usage field on every earlier
            // chunk; the chunks above carry no usage field at all, and only this final chunk with
            // empty choices has one.
            if (request.path("stream_options").path("include_usage").asBoolean(false)) {
                ObjectNode body = envelope(id, "chat.completion.chunk", created, model);
                body.putArray("choices");
                body.set("usage", usage);
                event(out, JSON.writeValueAsString(body));
            }
            event(out, "[DONE]");
        }
    }

    /** Decides the reply from the request alone. */
    private static Answer answer(JsonNode request) {
        JsonNode messages = request.path("messages");
        // A request without a messages array gives size 0 here and falls through to an Echo reply
        // with empty text, whereas the OpenAI API rejects it with 400 because messages is
        // required.
        int last = messages.size() - 1;
        if (last >= 0 && "tool".equals(messages.get(last).path("role").asText())) {
            int first = last;
            while (first > 0 && "tool".equals(messages.get(first - 1).path("role").asText())) {
                first--;
            }
            List<String> results = new ArrayList<>();
            for (int i = first; i <= last; i++) {
                JsonNode result = messages.get(i);
                String name = toolName(messages, result.path("tool_call_id").asText());
                results.add("Tool " + name + " returned: " + text(result.path("content")));
            }
            return new Answer(String.join("\n", results), List.of());
        }

        JsonNode user = NODES.missingNode();
        for (int i = last; i >= 0; i--) {
            if ("user".equals(messages.get(i).path("role").asText())) {
                user = messages.get(i);
                break;
            }
        }
        String userText = text(user.path("content"));

        JsonNode chosen = null;
        for (JsonNode tool : request.path("tools")) {
            String name = tool.path("function").path("name").asText("");
            if (!name.isEmpty() && userText.contains(name)
                    && (chosen == null || name.length() > chosen.path("name").asText().length())) {
                chosen = tool.path("function");
            }
        }
        if (chosen != null) {
            JsonNode arguments = argumentsAfter(userText, chosen.path("name").asText());
            if (arguments == null) {
                arguments = valueOf(chosen.path("parameters"), userText, false);
            }
            String id = "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            return new Answer("", List.of(new ToolCall(id, chosen.path("name").asText(), arguments.toString())));
        }

        JsonNode format = request.path("response_format");
        switch (format.path("type").asText("")) {
            case "json_schema" -> {
                return new Answer(valueOf(format.path("json_schema").path("schema"), userText, true).toString(), List.of());
            }
            case "json_object" -> {
                return new Answer(NODES.objectNode().put("reply", userText).toString(), List.of());
            }
            default -> { }
        }

        int images = 0;
        for (JsonNode part : user.path("content")) {
            if ("image_url".equals(part.path("type").asText())) {
                images++;
            }
        }
        int earlier = -1;
        for (JsonNode message : messages) {
            if (List.of("user", "assistant").contains(message.path("role").asText())) {
                earlier++;
            }
        }
        return new Answer("Echo: " + userText + (images > 0 ? " [" + images + " image(s)]" : "")
                + (earlier > 0 ? " (" + earlier + " earlier message(s))" : ""), List.of());
    }

    /** The JSON object starting at the first brace after the tool's name in the text, else null. */
    private static JsonNode argumentsAfter(String text, String name) {
        int brace = text.indexOf('{', text.indexOf(name));
        try {
            JsonNode object = brace < 0 ? null : JSON.readTree(text.substring(brace));
            return object != null && object.isObject() ? object : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Name of the assistant tool call with this id, looked up earlier in the conversation. */
    private static String toolName(JsonNode messages, String callId) {
        for (JsonNode message : messages) {
            for (JsonNode call : message.path("tool_calls")) {
                if (callId.equals(call.path("id").asText())) {
                    return call.path("function").path("name").asText();
                }
            }
        }
        return "unknown";
    }

    /**
     * Builds a value of the schema's shape: objects get their required properties (all properties
     * when none is marked required), strings the user text or the first enum value, numbers 1,
     * booleans false; arrays are empty, or hold one element when {@code fillArrays} is set.
     */
    private static JsonNode valueOf(JsonNode schema, String text, boolean fillArrays) {
        if (schema.path("enum").isArray() && !schema.path("enum").isEmpty()) {
            return schema.path("enum").get(0);
        }
        String type = schema.path("type").asText("");
        for (JsonNode t : schema.path("type")) {
            if (!"null".equals(t.asText())) {
                type = t.asText();
                break;
            }
        }
        if (type.isEmpty() && schema.has("properties")) {
            type = "object";
        }
        switch (type) {
            case "object" -> {
                ObjectNode object = NODES.objectNode();
                JsonNode properties = schema.path("properties");
                List<String> names = new ArrayList<>();
                schema.path("required").forEach(n -> names.add(n.asText()));
                if (names.isEmpty() && fillArrays) {
                    properties.fieldNames().forEachRemaining(names::add);
                }
                for (String name : names) {
                    object.set(name, valueOf(properties.path(name), text, fillArrays));
                }
                return object;
            }
            case "array" -> {
                ArrayNode array = NODES.arrayNode();
                if (fillArrays && schema.has("items")) {
                    array.add(valueOf(schema.path("items"), text, true));
                }
                return array;
            }
            case "integer", "number" -> {
                return NODES.numberNode(1);
            }
            case "boolean" -> {
                return NODES.booleanNode(false);
            }
            default -> {
                return NODES.textNode(text);
            }
        }
    }

    /** Text of a message content: a plain string, or the text parts of a part array. */
    private static String text(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode part : content) {
            if ("text".equals(part.path("type").asText())) {
                text.append(text.isEmpty() ? "" : "\n").append(part.path("text").asText());
            }
        }
        return text.toString();
    }

    /**
     * The counts are whitespace-separated words, not the tokenizer tokens the OpenAI API reports:
     * for a single user message "Hello there" and the reply "Echo: Hello there", prompt_tokens is
     * 2, completion_tokens 3 and total_tokens 5.
     */
    private static ObjectNode usage(JsonNode request, Answer answer) {
        int prompt = 0;
        for (JsonNode message : request.path("messages")) {
            prompt += words(text(message.path("content")));
        }
        int completion = words(answer.text());
        for (ToolCall call : answer.toolCalls()) {
            completion += words(call.name() + " " + call.arguments());
        }
        return NODES.objectNode()
                .put("prompt_tokens", prompt)
                .put("completion_tokens", completion)
                .put("total_tokens", prompt + completion);
    }

    private static int words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    private static ObjectNode toolCallNode(ToolCall call, Integer index, String arguments) {
        ObjectNode node = NODES.objectNode();
        if (index != null) {
            node.put("index", index);
        }
        node.put("id", call.id()).put("type", "function");
        node.putObject("function").put("name", call.name()).put("arguments", arguments);
        return node;
    }

    private static ObjectNode chunk(ObjectNode delta, String finishReason) {
        ObjectNode choice = NODES.objectNode().put("index", 0);
        choice.set("delta", delta);
        choice.put("finish_reason", finishReason);
        return choice;
    }

    private static ObjectNode envelope(String id, String object, long created, String model) {
        return NODES.objectNode().put("id", id).put("object", object).put("created", created).put("model", model);
    }

    private static ObjectNode error(String message) {
        ObjectNode body = NODES.objectNode();
        body.putObject("error").put("message", message).put("type", "invalid_request_error");
        return body;
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
