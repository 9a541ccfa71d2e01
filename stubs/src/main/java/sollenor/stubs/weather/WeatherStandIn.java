package sollenor.stubs.weather;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import sollenor.stubs.StandInServer;

/**
 * Stand-in for the weather host that the daily context reads, used by tests and manual tries
 * instead of a real weather service. It keeps the latest observation per place, as a tester
 * reports it, and serves it:
 * <ul>
 *   <li>{@code PUT /stand-in/weather/{place}} with {@code {"condition", "temperature", "windSpeed"}}
 *       (°C, m/s) records an observation (in-process: {@link #observe(String, String, double, double)});
 *   <li>{@code GET /weather?location={place}} answers {@code {"locationName", "condition",
 *       "temperature", "feelsLike", "windSpeed"}} for that place, the felt temperature computed by
 *       the wind-chill formula (at most 10 °C with wind above 4.8 km/h, else the air temperature);
 *       404 for a place with no observation.
 * </ul>
 * Start it with {@code main <port>} or in-process with {@link #start(int)}; point the backend's
 * {@code sollenor.weather.base-url} at {@link #baseUrl()}.
 */
public final class WeatherStandIn extends StandInServer {

    private record Observation(String locationName, String condition, double temperature, double feelsLike, double windSpeed) {}

    private final Map<String, Observation> observations = new ConcurrentHashMap<>();

    private WeatherStandIn(int port) {
        super(port);
        listen(Map.of("/weather", this::current, "/stand-in/weather/", this::report));
    }

    public static void main(String[] args) {
        WeatherStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Weather stand-in listening, base URL " + standIn.baseUrl());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static WeatherStandIn start(int port) {
        return new WeatherStandIn(port);
    }

    public void observe(String place, String condition, double temperature, double windSpeed) {
        double kmh = windSpeed * 3.6;
        double feelsLike = temperature <= 10 && kmh > 4.8
                ? 13.12 + 0.6215 * temperature - 11.37 * Math.pow(kmh, 0.16) + 0.3965 * temperature * Math.pow(kmh, 0.16)
                : temperature;
        observations.put(place, new Observation(place, condition, temperature, Math.round(feelsLike * 10) / 10.0, windSpeed));
    }

    private void current(HttpExchange exchange) throws IOException {
        try (exchange) {
            String query = exchange.getRequestURI().getRawQuery();
            String place = query == null || !query.startsWith("location=") ? ""
                    : URLDecoder.decode(query.substring("location=".length()), StandardCharsets.UTF_8);
            Observation observation = observations.get(place);
            if (observation == null) {
                send(exchange, 404, "application/json", Map.of("error", "no observation for " + place));
            } else {
                send(exchange, 200, "application/json", observation);
            }
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"PUT".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", Map.of("error", "PUT only"));
                return;
            }
            String place = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/stand-in/weather/".length()), StandardCharsets.UTF_8);
            JsonNode body = JSON.readTree(exchange.getRequestBody());
            observe(place, body.path("condition").asText(), body.path("temperature").asDouble(), body.path("windSpeed").asDouble());
            exchange.sendResponseHeaders(204, -1);
        }
    }
}
