package sollenor.stubs.tavily;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import sollenor.stubs.StandInServer;

/**
 * Stand-in for Tavily's search API, used by tests and manual tries instead of the real service. It
 * serves {@code POST /search} with a bearer API key (401 without one) and answers the image search
 * the backend's {@code WebSearchTool} asks for: {@code max_results} images whose addresses and
 * descriptions are built from the query ({@code <base URL>/images/<query>-<n>.png},
 * {@code "<query> #<n>"}), and no page results. It serves no image bytes: the addresses name this
 * stand-in, which the backend's public image downloader refuses, as it refuses every host that is
 * not a public HTTPS name.
 */
public final class TavilyStandIn extends StandInServer {

    private TavilyStandIn(int port) {
        super(port);
        listen(Map.of("/search", this::search));
    }

    public static void main(String[] args) {
        TavilyStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 18096);
        System.out.println("Tavily stand-in listening, base URL " + standIn.baseUrl());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static TavilyStandIn start(int port) {
        return new TavilyStandIn(port);
    }

    private void search(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", JSON.createObjectNode().put("detail", "use POST"));
                return;
            }
            if (authorization == null || !authorization.matches("Bearer \\S+")) {
                send(exchange, 401, "application/json", JSON.createObjectNode().put("detail", "missing or invalid API key"));
                return;
            }
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            String query = request.path("query").asText("");
            if (query.isBlank()) {
                send(exchange, 400, "application/json", JSON.createObjectNode().put("detail", "query is required"));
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
            send(exchange, 200, "application/json", body);
        }
    }
}
