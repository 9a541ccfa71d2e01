package sollenor.agent.network.dailycontext.dto;

import sollenor.agent.network.daily.model.DailyEventModels.DailyEvent;

import java.time.LocalDate;
import java.util.List;

public final class DailyContextDtos {
    /**
     * Holder for the daily context records; never instantiated.
     */
    private DailyContextDtos() {}

    /** weather is null when not asked for or when no weather host or place is set. */
    public record SummaryResponse(LocalDate date, WeatherResponse weather, List<DailyEvent> events) {}

    /** Current conditions: temperatures in °C, wind speed in m/s. */
    public record WeatherResponse(String locationName, String condition, double temperature, double feelsLike, double windSpeed) {}
}
