package sollenor.stubs.tavily;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Tavily's search API, used by tests and manual tries instead of the real service. It
 * serves {@code POST /search} with a bearer API key (401 without one) and answers the image search
 * the backend's {@code WebSearchTool} asks for: {@code max_results} images whose addresses and
 * descriptions are built from the query ({@code <base URL>/images/<query>-<n>.png},
 * {@code "<query> #<n>"}), and no page results. It serves no image bytes: the addresses name this
 * stand-in, which the backend's public image downloader refuses, as it refuses every host that is
 * not a public HTTPS name.
 */
public final class TavilyStandIn implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor;

    private TavilyStandIn(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static void main(String[] args) {
        TavilyStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 18096);
        System.out.println("Tavily stand-in listening, base URL " + standIn.baseUrl());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static TavilyStandIn start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
            server.setExecutor(executor);
            TavilyStandIn standIn = new TavilyStandIn(server, executor);
            server.createContext("/search", standIn::search);
            server.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void search(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, JSON.createObjectNode().put("detail", "use POST"));
                return;
            }
            if (authorization == null || !authorization.matches("Bearer \\S+")) {
                send(exchange, 401, JSON.createObjectNode().put("detail", "missing or invalid API key"));
                return;
            }
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            String query = request.path("query").asText("");
            if (query.isBlank()) {
                send(exchange, 400, JSON.createObjectNode().put("detail", "query is required"));
                return;
            }
            ObjectNode body = JSON.createObjectNode().put("query", query);
            body.putArray("results");
            ArrayNode images = body.putArray("images");
            String slug = URLEncoder.encode(query.strip().replaceAll("\\s+", "-"), StandardCharsets.UTF_8);
            for (int n = 1; n <= Math.clamp(request.path("max_results").asInt(5), 0, 20); n++) {
                images.addObject().put("url", baseUrl() + "/images/" + slug + "-" + n + ".png")
                        .put("description", query + " #" + n);
            }
            send(exchange, 200, body);
        }
    }

    private static void send(HttpExchange exchange, int status, ObjectNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
