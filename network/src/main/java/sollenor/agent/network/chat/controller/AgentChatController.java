/*
 * Serves the desktop chat over HTTP. stream decodes the request's images and picks or creates a
 * session, then starts an agent turn. emit then moves the turn's events from the session queue
 * onto an SseEmitter on a virtual thread. approve resumes a paused turn and streams it the same
 * way; reject answers with a plain Result instead of a stream. A dropped client or an interrupted
 * stream thread cancels the turn.
 */
package sollenor.agent.network.chat.controller;

import sollenor.agent.agents.agent.AgentImageAttachment;
import sollenor.agent.agents.agent.AgentImages;
import sollenor.agent.agents.agent.AgentService;
import sollenor.agent.agents.agent.AgentUserCall;
import sollenor.agent.agents.agent.event.AgentStreamEvent;
import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.agents.session.AgentStreamSession;
import sollenor.agent.agents.session.AgentTurnResult;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.chat.dto.AgentChatRequest;
import sollenor.agent.network.common.Result;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * The desktop chat: runs one agent turn and streams its events as server-sent events, first the
 * session id, then text deltas, tool calls and results, and one terminal event; a turn that pauses
 * for a tool approval goes on through {@code /approvals/{approvalId}/approve} or {@code /reject}.
 */
@RestController
@RequestMapping("/agent/chat")
@RequiredArgsConstructor
public class AgentChatController {

    private final AgentService agentService;
    private final SessionCatalogService sessions;

    @PostMapping("/stream")
    @ApiLog("桌面端对话")
    public SseEmitter stream(@RequestBody AgentChatRequest request) {
        // Images are decoded with the basic Base64 decoder, which throws IllegalArgumentException
        // on bad input; that gives a 400 before any session is made.
        List<AgentImageAttachment> images = request.images() == null ? List.of()
                : request.images().stream().map(image -> AgentImages.parse(Base64.getDecoder().decode(image))).toList();
        AgentService.requireMessage(request.message(), images);
        // A null or blank session id starts a new desktop session, and its id reaches the client
        // through the first "session" event.
        String sessionId = request.sessionId() == null || request.sessionId().isBlank()
                ? sessions.createDesktopSession().id() : request.sessionId();
        // The turn is tagged with the DESKTOP memory channel.
        AgentStreamSession session = agentService.streamAgent(new AgentUserCall(sessionId, request.message(),
                request.message(), List.of(), null, null, images, MemorySourceRegistry.Channel.DESKTOP));
        return emit(sessionId, session);
    }

    /** Approves the tool calls a turn paused on (its {@code permission} event) and streams the rest of the turn. */
    @PostMapping("/approvals/{approvalId}/approve")
    @ApiLog("桌面端批准工具调用")
    public SseEmitter approve(@PathVariable String approvalId, @RequestParam String sessionId) {
        // The resumed turn streams over a new SSE response that again begins with the session
        // event.
        return emit(sessionId, agentService.autoApproveAndResume(sessionId, approvalId));
    }

    /** Refuses the tool calls a turn paused on; the turn ends cancelled. */
    @PostMapping("/approvals/{approvalId}/reject")
    @ApiLog("桌面端拒绝工具调用")
    public Result<AgentTurnResult> reject(@PathVariable String approvalId, @RequestParam String sessionId) {
        return Result.success(agentService.cancelPendingApproval(sessionId, approvalId, null));
    }

    private SseEmitter emit(String sessionId, AgentStreamSession session) {
        // A timeout of 0 keeps the response open as long as the turn runs; should a timeout still
        // fire, the turn is cancelled.
        SseEmitter emitter = new SseEmitter(0L);
        emitter.onTimeout(session::requestCancellation);
        // Pumping happens on a virtual thread, so the request thread returns the emitter at once.
        Thread.ofVirtual().name("agent-chat-sse").start(() -> {
            try {
                emitter.send(SseEmitter.event().name("session").data(Map.of("sessionId", sessionId)));
                AgentStreamEvent event;
                do {
                    // A 30-second poll that yields null only loops again, so the stream ends only
                    // after a terminal event has been sent.
                    event = session.queue().poll(30, TimeUnit.SECONDS);
                    if (event != null) {
                        emitter.send(SseEmitter.event().name(name(event)).data(event));
                    }
                } while (event == null || !event.isTerminal());
                // Completing after the terminal event closes the HTTP response.
                emitter.complete();
            } catch (IOException | IllegalStateException exception) {
                // The client went away: the turn stops.
                session.requestCancellation();
            } catch (InterruptedException exception) {
                // The turn is cancelled and the interrupt flag is restored for the thread.
                session.requestCancellation();
                Thread.currentThread().interrupt();
            }
        });
        return emitter;
    }

    private static String name(AgentStreamEvent event) {
        // The switch has no default, so it compiles only while it covers every event type. A new
        // event type must be given an SSE name here.
        return switch (event) {
            case AgentStreamEvent.TextDelta ignored -> "text";
            case AgentStreamEvent.ToolCall ignored -> "tool_call";
            case AgentStreamEvent.ToolResult ignored -> "tool_result";
            case AgentStreamEvent.PermissionRequired ignored -> "permission";
            case AgentStreamEvent.Completed ignored -> "done";
            case AgentStreamEvent.Cancelled ignored -> "cancelled";
            case AgentStreamEvent.Failed ignored -> "failed";
        };
    }
}
