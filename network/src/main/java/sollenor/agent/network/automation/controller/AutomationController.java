/*
 * REST endpoints for the current user's automation tasks: a server-sent event subscription,
 * creation and deletion. Each one takes the owner from CurrentUserProvider rather than from the
 * request and passes it on to AutomationStream or AutomationService. Each is marked with ApiLog,
 * so ApiLogAspect logs its calls.
 */
package sollenor.agent.network.automation.controller;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.automation.dto.AutomationDtos;
import sollenor.agent.network.automation.service.AutomationService;
import sollenor.agent.network.automation.service.AutomationStream;
import sollenor.agent.network.common.Result;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * The current user's automation tasks, and their tasks and runs as a server-sent event stream: a
 * snapshot at once and after each committed change.
 */
@RestController
@RequestMapping("/agent/automation")
@RequiredArgsConstructor
public class AutomationController {

    private final AutomationStream stream;
    private final AutomationService tasks;
    private final CurrentUserProvider currentUser;

    /**
     * The emitter is returned as it is, so Spring keeps the response open for events sent by
     * AutomationStream.
     */
    @ApiLog("订阅自动化任务实时流")
    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream() {
        return stream.subscribe(currentUser.currentUserId());
    }

    @ApiLog("创建自动化任务")
    @PostMapping("/tasks")
    public Result<AutomationDtos.Task> create(@RequestBody AutomationDtos.CreateTaskRequest request) {
        // The created task is wrapped in a Result for the response body.
        return Result.success(tasks.create(currentUser.currentUserId(), request));
    }

    @ApiLog("删除自动化任务")
    @DeleteMapping("/tasks/{id}")
    public Result<Void> delete(@PathVariable String id) {
        // The path id is passed together with the current user's id.
        tasks.delete(currentUser.currentUserId(), id);
        // Deletion has no payload, so the Result carries null.
        return Result.success(null);
    }
}
