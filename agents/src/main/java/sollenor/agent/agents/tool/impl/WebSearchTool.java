/*
 * Calls the Tavily search API for images that match a query and returns their URLs and
 * descriptions. findImages checks the key, then posts a JSON body asking for images with
 * descriptions. It requires HTTP 200 and reads the images array of the reply. The HTTP client is
 * built once per instance and shared by every call.
 */
package sollenor.agent.agents.tool.impl;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Web search through Tavily ({@code POST <base URL>/search}); its base URL and API key are the
 * settings {@code sollenor.tavily.base-url} and {@code sollenor.tavily.api-key}.
 */
@Component
public class WebSearchTool {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The 5-second limit covers connecting only; each request adds its own 15-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final String baseUrl;
    private final String apiKey;

    public WebSearchTool(@Value("${sollenor.tavily.base-url:https://api.tavily.com}") String baseUrl,
                         @Value("${sollenor.tavily.api-key:}") String apiKey) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    /** An image result: its address and Tavily's description of it (empty when there is none). */
    public record ImageResult(String url, String description) {
    }

    /** At most {@code limit} images for the query. */
    public List<ImageResult> findImages(String query, int limit) throws IOException, InterruptedException {
        // An empty key, which is the setting's default, fails here before any network call.
        if (apiKey.isBlank()) {
            throw new IllegalStateException("未配置 Tavily API Key");
        }
        // limit is sent as max_results, and it also caps the returned list below, since the reply
        // may hold more images than that.
        String body = JSON.createObjectNode().put("query", query).put("max_results", limit)
                .put("include_images", true).put("include_image_descriptions", true).toString();
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(baseUrl + "/search"))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 becomes an IOException that carries only the code.
        if (response.statusCode() != 200) {
            throw new IOException("Tavily search failed with HTTP " + response.statusCode());
        }
        List<ImageResult> images = new ArrayList<>();
        // path returns a missing node when images is absent, and that iterates as empty, so such a
        // reply yields an empty list. Entries without a url are skipped, and once limit is reached
        // the loop keeps reading but adds nothing.
        for (JsonNode image : JSON.readTree(response.body()).path("images")) {
            String url = image.path("url").asText("");
            if (!url.isBlank() && images.size() < limit) {
                images.add(new ImageResult(url, image.path("description").asText("")));
            }
        }
        return images;
    }
}
