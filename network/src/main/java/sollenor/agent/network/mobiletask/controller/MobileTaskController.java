package sollenor.agent.network.mobiletask.controller;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;
import sollenor.agent.network.mobiletask.dto.MobileTaskDtos;
import sollenor.agent.network.mobiletask.dto.MobileTaskDtos.MobileTaskDeliveryResponse;
import sollenor.agent.network.mobiletask.dto.MobileTaskDtos.MobileTaskResponse;
import sollenor.agent.network.mobiletask.dto.MobileTaskDtos.PageResponse;
import sollenor.agent.network.mobiletask.dto.MobileTaskDtos.RecordDeliveryRequest;
import sollenor.agent.network.mobiletask.dto.MobileTaskDtos.SaveMobileTaskRequest;
import sollenor.agent.network.mobiletask.service.MobileTaskService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler passes ownerId() to the service, so the owner always comes from the current user
 * and never from the request.
 */
@RestController
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
@RequestMapping("/agent/mobile-tasks")
@RequiredArgsConstructor
public class MobileTaskController {
    // The fixed body of a successful delete, kept as a constant and written as escapes.
    private static final String DELETED_MESSAGE = "\u624b\u673a\u63d0\u9192\u4efb\u52a1\u5df2\u5220\u9664";
    // Both fields are final, so Lombok's generated constructor receives them by injection.
    private final MobileTaskService service;
    private final CurrentUserProvider currentUserProvider;

    // When enabled is absent it stays null and is passed on as null rather than defaulting to true
    // or false.
    @ApiLog("查询手机端提醒任务列表")
    @GetMapping
    public Result<PageResponse<MobileTaskResponse>> list(
            @RequestParam(defaultValue = "") String query,
            @RequestParam(required = false) Boolean enabled,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "50") int limit) {
        // offset and limit are passed through without checks here. When they are absent, the
        // defaults are 0 and 50.
        return Result.success(MobileTaskDtos.fromTasks(service.list(ownerId(), query, enabled, offset, limit)));
    }

    @ApiLog("查询已启用的手机端提醒任务")
    @GetMapping("/enabled")
    public Result<List<MobileTaskResponse>> enabled() {
        // Unlike list, this has no paging, and Stream.toList gives the caller an unmodifiable list
        // of mapped tasks.
        return Result.success(service.listEnabled(ownerId()).stream().map(MobileTaskDtos::from).toList());
    }

    @ApiLog("查询手机端提醒任务详情")
    @GetMapping("/{id}")
    public Result<MobileTaskResponse> get(@PathVariable String id) {
        // The path id and the caller's id are passed together, so the lookup is scoped to the
        // caller.
        return Result.success(MobileTaskDtos.from(service.get(ownerId(), id)));
    }

    @ApiLog("创建手机端提醒任务")
    @PostMapping
    public Result<MobileTaskResponse> create(@RequestBody SaveMobileTaskRequest request) {
        // Create and update take the same request type, and only update also takes an id from the
        // path.
        return Result.success(MobileTaskDtos.from(service.create(ownerId(), request)));
    }

    @ApiLog("更新手机端提醒任务")
    @PutMapping("/{id}")
    public Result<MobileTaskResponse> update(@PathVariable String id, @RequestBody SaveMobileTaskRequest request) {
        return Result.success(MobileTaskDtos.from(service.update(ownerId(), id, request)));
    }

    @ApiLog("删除手机端提醒任务")
    @DeleteMapping("/{id}")
    public Result<String> delete(@PathVariable String id, @RequestParam long version) {
        // version is a required parameter, so Spring rejects a request without it with a 400
        // before this line runs.
        service.delete(ownerId(), id, version);
        return Result.success(DELETED_MESSAGE);
    }

    @ApiLog("查询手机通知送达观察记录")
    @GetMapping("/{id}/deliveries")
    public Result<PageResponse<MobileTaskDeliveryResponse>> deliveries(
            @PathVariable String id,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "50") int limit) {
        // Paging uses the same defaults as list, and fromDeliveries maps the whole page in one
        // call.
        return Result.success(MobileTaskDtos.fromDeliveries(service.deliveries(ownerId(), id, offset, limit)));
    }

    @ApiLog("记录手机通知送达观察回执")
    @PostMapping("/{id}/deliveries")
    public Result<String> recordDelivery(
            @PathVariable String id,
            @RequestBody RecordDeliveryRequest request) {
        // eventId and deliveredAt are forwarded as sent. The repository keeps only the first
        // delivery for a given owner, task and event id.
        service.recordDelivery(ownerId(), id, request.eventId(), request.deliveredAt());
        // The reply holds only a fixed confirmation text, not the stored delivery, whether or not
        // it was a repeat.
        return Result.success("已记录送达回执");
    }

    /**
     * This is resolved again on each call instead of being cached, so each request uses its own
     * current user.
     */
    private String ownerId() {
        return currentUserProvider.currentUserId();
    }
}
