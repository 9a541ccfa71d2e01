/*
 * Builds a day summary for the current user from two separate reads: a blocking HTTP call to the
 * configured weather host and the day's events from DailyEventService. The host and the place come
 * from properties that default to empty, and either one being blank turns weather off instead of
 * failing. One HTTP client is built with the service and reused by every call.
 */
package sollenor.agent.network.dailycontext.service;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.network.daily.service.DailyEventService;
import sollenor.agent.network.dailycontext.dto.DailyContextDtos.SummaryResponse;
import sollenor.agent.network.dailycontext.dto.DailyContextDtos.WeatherResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The local user's context of a day: current weather at the configured place, read from the
 * weather host ({@code GET <base-url>/weather?location=<place>}), and the day's calendar events.
 */
@Service
public class DailyContextService {
    /**
     * Only the connect timeout is set here; the 10-second response timeout is set on each request
     * in weather().
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final ObjectMapper mapper;
    private final DailyEventService daily;
    private final CurrentUserProvider user;
    private final String baseUrl;
    private final String location;

    public DailyContextService(ObjectMapper mapper, DailyEventService daily, CurrentUserProvider user,
                               @Value("${sollenor.weather.base-url:}") String baseUrl,
                               @Value("${sollenor.weather.location:}") String location) {
        this.mapper = mapper;
        this.daily = daily;
        this.user = user;
        this.baseUrl = baseUrl;
        this.location = location;
    }

    /** A failed weather read throws. */
    public SummaryResponse getSummary(LocalDate date, boolean includeWeather, boolean includeEvents) {
        // The two flags are independent: no weather gives null, no events gives an empty list
        // rather than null. Weather is read first, so a weather failure stops the whole summary
        // before events are read.
        return new SummaryResponse(date, includeWeather ? weather() : null,
                includeEvents ? daily.getDay(user.currentUserId(), date).events() : List.of());
    }

    private WeatherResponse weather() {
        // A missing host or place is not an error: the summary simply carries no weather.
        if (baseUrl.isBlank() || location.isBlank()) return null;
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + "/weather?location="
                + URLEncoder.encode(location, StandardCharsets.UTF_8))).timeout(Duration.ofSeconds(10)).GET().build();
        try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, other 2xx codes included, counts as a failure and the
            // body is not parsed.
            if (response.statusCode() != 200) throw new IllegalStateException("天气服务返回 " + response.statusCode());
            return mapper.readValue(response.body(), WeatherResponse.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt status so code further up the stack can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("天气读取被中断", e);
        }
    }
}
