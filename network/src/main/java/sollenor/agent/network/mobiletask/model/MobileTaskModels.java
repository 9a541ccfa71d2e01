/*
 * Plain data records for a mobile task, one delivery of it, and a page of results; these are the
 * shared shape passed from the repository to the DTO mappers.
 */
package sollenor.agent.network.mobiletask.model;

import java.time.Instant;
import java.util.List;

public final class MobileTaskModels {
    private MobileTaskModels() {
    }

    public record MobileTask(
            String id,
            String title,
            String body,
            String recurrence,
            int hour,
            int minute,
            Integer weekday,
            Integer dayOfMonth,
            String onceDate,
            String timeZone,
            boolean enabled,
            long version) {
    }

    public record MobileTaskDelivery(String id, Instant deliveredAt) {
    }

    public record PageResult<T>(List<T> items, Integer nextOffset, boolean hasMore) {
    }
}
