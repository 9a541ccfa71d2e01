/*
 * Validates and stores per-owner phone reminder tasks and records their delivery receipts through
 * a repository. Writes use optimistic versions: create starts at version 1, while update and
 * delete pass the caller's version. When they affect zero rows, a second lookup tells whether the
 * task is missing or stale. Listing methods clamp paging and fetch one extra row to learn whether
 * another page exists. validated normalises the recurrence, drops fields that recurrence does not
 * use, and resolves the time zone, falling back to the clock's zone.
 */
package sollenor.agent.network.mobiletask.service;

import sollenor.agent.network.mobiletask.dto.MobileTaskDtos.SaveMobileTaskRequest;
import sollenor.agent.network.mobiletask.model.MobileTaskModels.MobileTask;
import sollenor.agent.network.mobiletask.model.MobileTaskModels.MobileTaskDelivery;
import sollenor.agent.network.mobiletask.model.MobileTaskModels.PageResult;
import sollenor.agent.network.mobiletask.repository.MobileTaskRepository;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Phone reminder tasks and their delivery receipts; the phone schedules the notifications itself.
 */
@Service
@RequiredArgsConstructor
public class MobileTaskService {

    private static final int MAX_LIMIT = 200;

    private final MobileTaskRepository repository;
    private final Clock automationClock;

    public PageResult<MobileTask> list(String ownerId, String query, Boolean enabled, int offset, int limit) {
        int from = Math.max(offset, 0);
        // Example: offset -5 becomes 0, limit 0 becomes 1 and limit 500 becomes 200.
        int size = Math.clamp(limit, 1, MAX_LIMIT);
        return page(repository.findPage(ownerId, query, enabled, from, size + 1), from, size);
    }

    public List<MobileTask> listEnabled(String ownerId) {
        return repository.findEnabled(ownerId);
    }

    public MobileTask get(String ownerId, String id) {
        // A task that is missing or belongs to another owner is reported as an
        // IllegalArgumentException.
        return repository.findById(ownerId, id).orElseThrow(() -> new IllegalArgumentException("手机提醒任务不存在"));
    }

    public MobileTask create(String ownerId, SaveMobileTaskRequest request) {
        // Each new task gets a random UUID id and starts at version 1.
        MobileTask task = validated(UUID.randomUUID().toString(), request, 1);
        repository.insert(ownerId, task, automationClock.millis());
        return task;
    }

    /** request.version is the version the caller last read; a stale one is refused. */
    public MobileTask update(String ownerId, String id, SaveMobileTaskRequest request) {
        // A null request yields version 0, but validated rejects it before any write.
        MobileTask task = validated(id, request, request == null ? 0 : request.version());
        if (repository.update(ownerId, task, task.version(), automationClock.millis()) == 0) {
            throw missingOrStale(ownerId, id);
        }
        // Re-read so the caller gets the stored row, including whatever version the repository now
        // holds.
        return get(ownerId, id);
    }

    public void delete(String ownerId, String id, long version) {
        if (repository.delete(ownerId, id, version) == 0) {
            throw missingOrStale(ownerId, id);
        }
    }

    public PageResult<MobileTaskDelivery> deliveries(String ownerId, String id, int offset, int limit) {
        get(ownerId, id);
        int from = Math.max(offset, 0);
        int size = Math.clamp(limit, 1, MAX_LIMIT);
        return page(repository.findDeliveries(ownerId, id, from, size + 1), from, size);
    }

    /** One receipt per event: a repeat of the same event id is kept once. */
    public void recordDelivery(String ownerId, String id, String eventId, Instant deliveredAt) {
        if (eventId == null || eventId.isBlank()) {
            throw new IllegalArgumentException("送达事件标识不能为空");
        }
        get(ownerId, id);
        // The event id is stored stripped, and a missing delivery time defaults to the clock's
        // current instant.
        repository.insertDeliveryIgnoreDuplicate(UUID.randomUUID().toString(), ownerId, id, eventId.strip(),
                deliveredAt == null ? automationClock.instant() : deliveredAt);
    }

    private RuntimeException missingOrStale(String ownerId, String id) {
        // A present row means the version was stale, giving IllegalStateException; an absent row
        // means not found, giving IllegalArgumentException.
        return repository.findById(ownerId, id).isPresent()
                ? new IllegalStateException("手机提醒任务已被修改，请刷新后重试")
                : new IllegalArgumentException("手机提醒任务不存在");
    }

    /** Rows were fetched with one more than the page size, which tells whether more follow. */
    private static <T> PageResult<T> page(List<T> rows, int offset, int size) {
        boolean hasMore = rows.size() > size;
        // Example: size 20 with 21 rows returns the first 20, next offset offset+20 and hasMore
        // true; 20 or fewer rows return all of them with a null next offset.
        return new PageResult<>(hasMore ? rows.subList(0, size) : rows, hasMore ? offset + size : null, hasMore);
    }

    private MobileTask validated(String id, SaveMobileTaskRequest request, long version) {
        if (request == null || request.title() == null || request.title().isBlank()) {
            throw new IllegalArgumentException("提醒标题不能为空");
        }
        // Trimmed and lowercased, so " Weekly " is accepted as weekly and a null recurrence fails
        // as "".
        String recurrence = request.recurrence() == null ? "" : request.recurrence().strip().toLowerCase(Locale.ROOT);
        if (!List.of("once", "daily", "weekly", "monthly").contains(recurrence)) {
            throw new IllegalArgumentException("重复方式只能是 once、daily、weekly 或 monthly");
        }
        // Hours must be 0 to 23 and minutes 0 to 59 for every recurrence.
        if (request.hour() < 0 || request.hour() > 23 || request.minute() < 0 || request.minute() > 59) {
            throw new IllegalArgumentException("提醒时间无效");
        }
        Integer weekday = request.weekday();
        // A weekday from 1 to 7 is required only for weekly tasks, and a day from 1 to 31 only for
        // monthly ones.
        if (recurrence.equals("weekly") && (weekday == null || weekday < 1 || weekday > 7)) {
            throw new IllegalArgumentException("每周提醒需要 1 到 7 的星期");
        }
        Integer dayOfMonth = request.dayOfMonth();
        if (recurrence.equals("monthly") && (dayOfMonth == null || dayOfMonth < 1 || dayOfMonth > 31)) {
            throw new IllegalArgumentException("每月提醒需要 1 到 31 的日期");
        }
        String onceDate = request.onceDate() == null ? "" : request.onceDate().strip();
        ZoneId zone;
        try {
            if (recurrence.equals("once")) {
                // A once date must parse as an ISO date such as 2024-03-05; its parse failure and
                // an unknown zone id are both DateTimeExceptions, caught together below.
                LocalDate.parse(onceDate);
            }
            // A blank or missing zone falls back to the automation clock's zone.
            zone = request.timeZone() == null || request.timeZone().isBlank()
                    ? automationClock.getZone() : ZoneId.of(request.timeZone().strip());
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("提醒日期或时区无效");
        }
        // Weekday, day of month and once date are kept only for their own recurrence and nulled
        // otherwise, the zone is stored by id, and a null body becomes "".
        return new MobileTask(id, request.title().strip(), request.body() == null ? "" : request.body().strip(),
                recurrence, request.hour(), request.minute(),
                recurrence.equals("weekly") ? weekday : null,
                recurrence.equals("monthly") ? dayOfMonth : null,
                recurrence.equals("once") ? onceDate : null,
                zone.getId(), request.enabled(), version);
    }
}
