package sollenor.agent.network.automation.controller;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.automation.service.AutomationStream;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * The current user's automation runs as a server-sent event stream: a snapshot at once and after
 * each committed change.
 */
@RestController
@RequestMapping("/agent/automation")
@RequiredArgsConstructor
public class AutomationController {

    private final AutomationStream stream;
    private final CurrentUserProvider currentUser;

    @ApiLog("订阅自动化任务实时流")
    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream() {
        return stream.subscribe(currentUser.currentUserId());
    }
}
