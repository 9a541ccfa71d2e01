// Stand-in (stubs): a small com.lark.oapi.channel library, which oapi-sdk 2.5.3 lacks, with only
// the members the Feishu bot calls. Instead of a websocket it long-polls the Feishu stand-in server
// (sollenor.stubs.feishu.FeishuStandIn) at the address in the system property lark.channel.domain
// (default https://open.feishu.cn).
package com.lark.oapi.channel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lark.oapi.channel.config.LarkChannelOptions;
import com.lark.oapi.channel.model.ChannelErrorEvent;
import com.lark.oapi.channel.model.NormalizedMessage;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One connection to the event stream of an app. Events: "message" (a {@link NormalizedMessage} the
 * policy lets through), "reconnecting" and "reconnected" around a lost connection, "error" (a
 * {@link ChannelErrorEvent}) when a listener throws. Events that were handed out are acknowledged
 * by the next poll, so a connection that ends first gets them again on the next connect.
 */
public class LarkChannel {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final LarkChannelOptions options;
    private final String domain = System.getProperty("lark.channel.domain", "https://open.feishu.cn");
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Map<String, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
    private final CompletableFuture<String> connected = new CompletableFuture<>();
    private volatile Thread poller;
    private volatile boolean closed;

    LarkChannel(LarkChannelOptions options) {
        if (!"websocket".equals(options.getTransport())) {
            throw new IllegalArgumentException("unsupported transport: " + options.getTransport());
        }
        this.options = options;
    }

    public void on(String event, Consumer<Object> listener) {
        listeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Completes with the app id once the server has taken the credentials. */
    public synchronized CompletableFuture<String> connect() {
        if (poller == null && !closed) {
            poller = Thread.ofVirtual().name("lark-channel").start(this::run);
        }
        return connected;
    }

    public CompletableFuture<Void> disconnect() {
        closed = true;
        Thread thread = poller;
        if (thread == null) {
            return CompletableFuture.completedFuture(null);
        }
        thread.interrupt();
        return CompletableFuture.runAsync(() -> {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, command -> Thread.ofVirtual().start(command));
    }

    private void run() {
        long cursor = -1;
        boolean lost = false;
        while (!closed) {
            try {
                JsonNode reply = poll(cursor);
                connected.complete(options.getAppId());
                if (lost) {
                    lost = false;
                    emit("reconnected", options.getAppId());
                }
                cursor = reply.path("cursor").asLong();
                for (JsonNode event : reply.path("events")) {
                    NormalizedMessage message = NormalizedMessage.fromEvent(event);
                    if (options.getPolicy().allows(message.getChatType(), message.getSenderId())) {
                        emit("message", message);
                    }
                }
            } catch (InterruptedException e) {
                break;
            } catch (IOException | RuntimeException e) {
                if (!connected.isDone()) {
                    connected.completeExceptionally(e);
                    return;
                }
                if (!lost) {
                    lost = true;
                    emit("reconnecting", e);
                }
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
        }
        connected.completeExceptionally(new IOException("channel closed"));
    }

    private JsonNode poll(long cursor) throws IOException, InterruptedException {
        String body = JSON.writeValueAsString(Map.of("app_id", options.getAppId(),
                "app_secret", options.getAppSecret(), "cursor", cursor));
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(domain + "/stand-in/channel/poll"))
                .timeout(Duration.ofSeconds(40)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("channel poll refused: HTTP " + response.statusCode());
        }
        return JSON.readTree(response.body());
    }

    private void emit(String event, Object payload) {
        for (Consumer<Object> listener : listeners.getOrDefault(event, List.of())) {
            try {
                listener.accept(payload);
            } catch (RuntimeException e) {
                if (!"error".equals(event)) {
                    emit("error", new ChannelErrorEvent(event));
                }
            }
        }
    }
}
