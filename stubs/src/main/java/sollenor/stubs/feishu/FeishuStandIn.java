package sollenor.stubs.feishu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import sollenor.stubs.StandInServer;

/**
 * Stand-in for the Feishu open platform, used by tests and manual tries instead of the real
 * service, for one app (id and secret given at start). Served on 127.0.0.1:
 * <ul>
 *   <li>{@code POST /open-apis/auth/v3/tenant_access_token/internal}: a token for the app's
 *       credentials (code 10014 for others); the message calls below need it as a bearer token
 *       (HTTP 401, code 99991663 without it);
 *   <li>{@code POST /open-apis/im/v1/messages?receive_id_type=chat_id|open_id} and
 *       {@code POST /open-apis/im/v1/messages/{id}/reply}: record the bot's message (a repeated
 *       {@code uuid} gives the first message's id and records nothing); a chat_id must be a chat
 *       that wrote to the bot and a replied message must exist (code 230002 / 230011);
 *   <li>{@code GET /open-apis/im/v1/messages/{id}/resources/{key}?type=image}: the bytes of an
 *       image sent with that message (code 234003 otherwise);
 *   <li>{@code POST /stand-in/channel/poll} {@code {app_id, app_secret, cursor}}: the event stream
 *       for the com.lark.oapi.channel stand-in library, a long poll (up to 20 s; at once for cursor -1) answering
 *       {@code {cursor, events}} with im.message.receive_v1 bodies; a cursor acknowledges the events
 *       before it, cursor -1 starts at the first unacknowledged one.
 * </ul>
 * For testers: {@code POST /stand-in/messages} {@code {open_id, text}} or {@code {open_id, image}}
 * (image as base64) posts a direct message from that user and answers its {@code message_id} and
 * {@code chat_id}; {@code GET /stand-in/sent} lists what the bot sent ({@code text} is the plain
 * text, or the markdown of a card); {@code POST /stand-in/failures} {@code {status, code,
 * retry_after, count}} makes the next sends fail so. In-process: {@link #postText}, {@link #postImage},
 * {@link #sent()}, {@link #failNext}.
 * Start it with {@code main <port> <app id> <app secret>} or {@link #start(int, String, String)}.
 */
public final class FeishuStandIn extends StandInServer {

    /** One message the bot sent; replyTo is null for a new message. */
    public record Sent(String messageId, String chatId, String replyTo, String msgType, String text, String uuid) {}

    private record Inbound(String chatId, String imageKey, byte[] image) {}

    private record Failure(int status, int code, int retryAfterSeconds) {}

    private static final String JSON_UTF8 = "application/json; charset=utf-8";
    private static final Pattern REPLY = Pattern.compile("/open-apis/im/v1/messages/([^/]+)/reply");
    private static final Pattern RESOURCE = Pattern.compile("/open-apis/im/v1/messages/([^/]+)/resources/([^/]+)");

    private final String appId;
    private final String appSecret;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Inbound> inbound = new HashMap<>();
    private final Map<String, String> sentChats = new HashMap<>();
    private final Map<String, String> uuids = new HashMap<>();
    private final List<Sent> sent = new ArrayList<>();
    private final List<JsonNode> events = new ArrayList<>();
    private final Deque<Failure> failures = new ArrayDeque<>();
    private int acknowledged;

    private FeishuStandIn(int port, String appId, String appSecret) {
        super(port);
        this.appId = appId;
        this.appSecret = appSecret;
        listen(Map.of("/", this::handle));
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: FeishuStandIn <port> <app id> <app secret>");
            System.exit(2);
        }
        FeishuStandIn standIn = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Feishu stand-in listening, base URL " + standIn.baseUrl());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static FeishuStandIn start(int port, String appId, String appSecret) {
        return new FeishuStandIn(port, appId, appSecret);
    }

    /** A direct text message from the user; answers its message id. */
    public String postText(String openId, String text) {
        return post(openId, "text", JSON.createObjectNode().put("text", text), null, null);
    }

    /** A direct image message from the user; answers its message id. */
    public String postImage(String openId, byte[] image) {
        String key = "img_" + UUID.randomUUID().toString().replace("-", "");
        return post(openId, "image", JSON.createObjectNode().put("image_key", key), key, image);
    }

    public synchronized List<Sent> sent() {
        return List.copyOf(sent);
    }

    /** The next {@code count} sends fail with this HTTP status and code (and Retry-After, if above 0). */
    public synchronized void failNext(int status, int code, int retryAfterSeconds, int count) {
        for (int i = 0; i < count; i++) {
            failures.add(new Failure(status, code, retryAfterSeconds));
        }
    }

    private static String chatOf(String openId) {
        return "oc_" + UUID.nameUUIDFromBytes(openId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private synchronized String post(String openId, String type, ObjectNode content, String imageKey, byte[] image) {
        String messageId = "om_" + UUID.randomUUID().toString().replace("-", "");
        String chatId = chatOf(openId);
        inbound.put(messageId, new Inbound(chatId, imageKey, image));
        ObjectNode event = JSON.createObjectNode();
        event.putObject("sender").put("sender_type", "user").putObject("sender_id").put("open_id", openId);
        event.putObject("message").put("message_id", messageId).put("chat_id", chatId).put("chat_type", "p2p")
                .put("message_type", type).put("content", content.toString())
                .put("create_time", Long.toString(System.currentTimeMillis()));
        events.add(event);
        notifyAll();
        return messageId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonNode body;
            try {
                body = JSON.readTree(raw.length == 0 ? "{}".getBytes(StandardCharsets.UTF_8) : raw);
            } catch (IOException e) {
                send(exchange, 400, JSON_UTF8, result(99992402, "body is not JSON"));
                return;
            }
            Matcher reply = REPLY.matcher(path);
            Matcher resource = RESOURCE.matcher(path);
            if (path.equals("/open-apis/auth/v3/tenant_access_token/internal")) {
                token(exchange, body);
            } else if (path.equals("/stand-in/channel/poll")) {
                poll(exchange, body);
            } else if (path.equals("/stand-in/messages")) {
                String openId = body.path("open_id").asText("");
                String id = body.has("image") ? postImage(openId, Base64.getDecoder().decode(body.get("image").asText()))
                        : postText(openId, body.path("text").asText(""));
                send(exchange, 200, JSON_UTF8, JSON.createObjectNode().put("message_id", id).put("chat_id", chatOf(openId)));
            } else if (path.equals("/stand-in/sent")) {
                send(exchange, 200, JSON_UTF8, JSON.valueToTree(sent()));
            } else if (path.equals("/stand-in/failures")) {
                failNext(body.path("status").asInt(400), body.path("code").asInt(230001),
                        body.path("retry_after").asInt(0), body.path("count").asInt(1));
                send(exchange, 200, JSON_UTF8, result(0, "ok"));
            } else if (!authorized(exchange)) {
                send(exchange, 401, JSON_UTF8, result(99991663, "Invalid access token for authorization"));
            } else if (path.equals("/open-apis/im/v1/messages")) {
                create(exchange, body);
            } else if (reply.matches()) {
                reply(exchange, reply.group(1), body);
            } else if (resource.matches()) {
                resource(exchange, resource.group(1), resource.group(2));
            } else {
                send(exchange, 404, JSON_UTF8, result(404, "not found"));
            }
        }
    }

    private synchronized void token(HttpExchange exchange, JsonNode body) throws IOException {
        if (!appId.equals(body.path("app_id").asText()) || !appSecret.equals(body.path("app_secret").asText())) {
            send(exchange, 400, JSON_UTF8, result(10014, "app secret invalid"));
            return;
        }
        String token = "t-" + UUID.randomUUID();
        tokens.add(token);
        send(exchange, 200, JSON_UTF8, result(0, "ok").put("tenant_access_token", token).put("expire", 7200));
    }

    private synchronized boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    private synchronized void poll(HttpExchange exchange, JsonNode body) throws IOException {
        if (!appId.equals(body.path("app_id").asText()) || !appSecret.equals(body.path("app_secret").asText())) {
            send(exchange, 401, JSON_UTF8, result(10014, "app secret invalid"));
            return;
        }
        int cursor = body.path("cursor").asInt(-1);
        if (cursor >= 0) {
            acknowledged = Math.max(acknowledged, Math.min(cursor, events.size()));
        }
        long deadline = System.currentTimeMillis() + 20_000;
        try {
            while (cursor >= 0 && events.size() <= acknowledged && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ObjectNode answer = JSON.createObjectNode().put("cursor", events.size());
        answer.putArray("events").addAll(events.subList(acknowledged, events.size()));
        send(exchange, 200, JSON_UTF8, answer);
    }

    private synchronized void create(HttpExchange exchange, JsonNode body) throws IOException {
        String type = exchange.getRequestURI().getQuery() == null ? ""
                : exchange.getRequestURI().getQuery().replaceAll(".*receive_id_type=([a-z_]+).*", "$1");
        String receiveId = body.path("receive_id").asText("");
        if (!type.equals("chat_id") && !type.equals("open_id") || receiveId.isEmpty()) {
            send(exchange, 400, JSON_UTF8, result(99992402, "field validation failed"));
        } else if (type.equals("chat_id") && inbound.values().stream().noneMatch(message -> message.chatId().equals(receiveId))) {
            send(exchange, 400, JSON_UTF8, result(230002, "Bot/User can NOT be out of the chat."));
        } else {
            record(exchange, type.equals("chat_id") ? receiveId : chatOf(receiveId), null, body);
        }
    }

    private synchronized void reply(HttpExchange exchange, String messageId, JsonNode body) throws IOException {
        String chatId = inbound.containsKey(messageId) ? inbound.get(messageId).chatId() : sentChats.get(messageId);
        if (chatId == null) {
            send(exchange, 400, JSON_UTF8, result(230011, "The message was withdrawn or not found."));
            return;
        }
        record(exchange, chatId, messageId, body);
    }

    private void record(HttpExchange exchange, String chatId, String replyTo, JsonNode body) throws IOException {
        Failure failure = failures.poll();
        if (failure != null) {
            if (failure.retryAfterSeconds() > 0) {
                exchange.getResponseHeaders().set("Retry-After", Integer.toString(failure.retryAfterSeconds()));
            }
            send(exchange, failure.status(), JSON_UTF8, result(failure.code(), "failure asked by the tester"));
            return;
        }
        String uuid = body.path("uuid").asText(null);
        String messageId = uuid == null ? null : uuids.get(uuid);
        if (messageId == null) {
            messageId = "om_" + UUID.randomUUID().toString().replace("-", "");
            String msgType = body.path("msg_type").asText();
            sent.add(new Sent(messageId, chatId, replyTo, msgType, plainText(msgType, body.path("content").asText("")), uuid));
            sentChats.put(messageId, chatId);
            if (uuid != null) {
                uuids.put(uuid, messageId);
            }
        }
        ObjectNode answer = result(0, "success");
        answer.putObject("data").put("message_id", messageId).put("chat_id", chatId).put("parent_id", replyTo);
        send(exchange, 200, JSON_UTF8, answer);
    }

    private synchronized void resource(HttpExchange exchange, String messageId, String key) throws IOException {
        Inbound message = inbound.get(messageId);
        String query = exchange.getRequestURI().getQuery();
        if (message == null || !key.equals(message.imageKey()) || query == null || !query.contains("type=image")) {
            send(exchange, 400, JSON_UTF8, result(234003, "File not in msg."));
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + key + "\"");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, message.image().length);
        exchange.getResponseBody().write(message.image());
    }

    /** The text of a text message, or the markdown of a card's elements. */
    private static String plainText(String msgType, String content) throws IOException {
        JsonNode node = JSON.readTree(content.isEmpty() ? "{}" : content);
        if ("text".equals(msgType)) {
            return node.path("text").asText();
        }
        List<String> parts = new ArrayList<>();
        node.path("body").path("elements").forEach(element -> parts.add(element.path("content").asText()));
        return "interactive".equals(msgType) ? String.join("\n", parts) : content;
    }

    private static ObjectNode result(int code, String message) {
        return JSON.createObjectNode().put("code", code).put("msg", message);
    }
}
