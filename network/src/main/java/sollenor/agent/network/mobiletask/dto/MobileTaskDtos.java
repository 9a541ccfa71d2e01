/*
 * Turns the internal mobile-task model records into response records, and declares the request
 * records used to save a task or record a delivery. The two `from` overloads copy a task or a
 * delivery field by field. `fromTasks` and `fromDeliveries` apply those overloads to each item of
 * a `PageResult` and carry `nextOffset` and `hasMore` across unchanged. The response records
 * mirror the model fields one for one, so a new `MobileTask` field needs matching changes here.
 */
package sollenor.agent.network.mobiletask.dto;

import sollenor.agent.network.mobiletask.model.MobileTaskModels.MobileTask;
import sollenor.agent.network.mobiletask.model.MobileTaskModels.MobileTaskDelivery;
import sollenor.agent.network.mobiletask.model.MobileTaskModels.PageResult;

import java.time.Instant;
import java.util.List;

public final class MobileTaskDtos {
    private MobileTaskDtos() {
    }

    public record SaveMobileTaskRequest(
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

    public record RecordDeliveryRequest(String eventId, Instant deliveredAt) {
    }

    public record MobileTaskResponse(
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

    public record MobileTaskDeliveryResponse(String id, Instant deliveredAt) {
    }

    /**
     * `nextOffset` is an `Integer`, so it can be null; the page mappers copy it as is without
     * filling in a value.
     */
    public record PageResponse<T>(List<T> items, Integer nextOffset, boolean hasMore) {
    }

    /**
     * The constructor is positional, so swapping two fields of the same type, such as `hour` and
     * `minute` or `weekday` and `dayOfMonth`, still compiles but silently corrupts the response.
     */
    public static MobileTaskResponse from(MobileTask task) {
        return new MobileTaskResponse(
                task.id(),
                task.title(),
                task.body(),
                task.recurrence(),
                task.hour(),
                task.minute(),
                task.weekday(),
                task.dayOfMonth(),
                task.onceDate(),
                task.timeZone(),
                task.enabled(),
                task.version());
    }

    public static MobileTaskDeliveryResponse from(MobileTaskDelivery delivery) {
        return new MobileTaskDeliveryResponse(delivery.id(), delivery.deliveredAt());
    }

    /**
     * `Stream.toList` returns an unmodifiable list, so callers cannot add to or remove from the
     * mapped items.
     */
    public static PageResponse<MobileTaskResponse> fromTasks(PageResult<MobileTask> page) {
        return new PageResponse<>(
                page.items().stream().map(MobileTaskDtos::from).toList(),
                page.nextOffset(),
                page.hasMore());
    }

    public static PageResponse<MobileTaskDeliveryResponse> fromDeliveries(PageResult<MobileTaskDelivery> page) {
        return new PageResponse<>(
                page.items().stream().map(MobileTaskDtos::from).toList(),
                page.nextOffset(),
                page.hasMore());
    }
}
