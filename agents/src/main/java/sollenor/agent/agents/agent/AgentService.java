/*
 * Turns a user call into a streamed agent run and keeps the transcript in step with it.
 * streamAgent builds the model input from the session's completed transcript messages, recalled
 * personal context and the new text plus images, stores the user message, and hands off to run;
 * autoApproveAndResume re-enters run with the paused agent and a confirmation message. run
 * subscribes to the agent's event stream on a bounded-elastic thread and maps library events to
 * AgentStreamEvents. Whichever of pause, cancel, error or completion comes first wins a shared
 * AtomicBoolean; only settle writes the assistant message. Pending approvals and active runs live
 * in two registries, so a turn can be resumed or cancelled later.
 */
package sollenor.agent.agents.agent;

import sollenor.agent.agents.agent.event.AgentStreamEvent;
import sollenor.agent.agents.agent.permission.PendingApprovalStore;
import sollenor.agent.agents.agent.run.ActiveAgentRunRegistry;
import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.material.ChatMaterialRecorder;
import sollenor.agent.agents.material.ReplyImages;
import sollenor.agent.agents.memory.MemoryRecallPort;
import sollenor.agent.agents.memory.MemorySourcePolicy;
import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.review.CompanionContextPort;
import sollenor.agent.agents.review.LifeReviewContextPort;
import sollenor.agent.agents.review.UserTurnActivityListener;
import sollenor.agent.agents.session.AgentStreamSession;
import sollenor.agent.agents.session.AgentTurnResult;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageRole;
import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageStatus;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import io.agentscope.core.ReActAgent;
import io.agentscope.core.agent.RuntimeContext;
import io.agentscope.core.event.AgentResultEvent;
import io.agentscope.core.event.ConfirmResult;
import io.agentscope.core.event.RequireUserConfirmEvent;
import io.agentscope.core.event.TextBlockDeltaEvent;
import io.agentscope.core.event.ToolCallDeltaEvent;
import io.agentscope.core.event.ToolCallEndEvent;
import io.agentscope.core.event.ToolResultEndEvent;
import io.agentscope.core.event.ToolResultTextDeltaEvent;
import io.agentscope.core.message.Base64Source;
import io.agentscope.core.message.ContentBlock;
import io.agentscope.core.message.ImageBlock;
import io.agentscope.core.message.Msg;
import io.agentscope.core.message.MsgRole;
import io.agentscope.core.message.TextBlock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import reactor.core.Disposable;
import reactor.core.scheduler.Schedulers;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Runs agent turns. A turn answers with the session's transcript as context, may call the agent
 * tools, and is written to the transcript: the user message first, the answer when the turn
 * settles. A tool call that needs approval pauses the turn until it is approved or cancelled.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentService {

    private final AgentFactory agents;
    private final SessionCatalogService sessions;
    private final TranscriptService transcripts;
    private final CurrentUserProvider user;
    private final ActiveAgentRunRegistry runs;
    private final PendingApprovalStore approvals;
    private final ChatMaterialRecorder materials;
    private final ResetBarrier barrier;
    /**
     * Optional collaborators: ObjectProvider.forEach visits every matching bean, or none when that
     * part is absent, and getIfAvailable answers null in that case.
     */
    private final ObjectProvider<MemorySourceRegistry> memorySources;
    private final ObjectProvider<CompanionContextPort> companionContext;
    private final ObjectProvider<LifeReviewContextPort> reviewContext;
    private final ObjectProvider<MemoryRecallPort> memoryRecall;
    private final ObjectProvider<UserTurnActivityListener> turnListeners;

    public AgentStreamSession streamAgent(AgentUserCall call) {
        // The session is checked and the message validated before anything is written, so a
        // refused call leaves no trace.
        sessions.requireActive(call.sessionId());
        List<AgentImageAttachment> images = call.images() == null ? List.of() : call.images();
        requireMessage(call.input(), images);
        String runId = call.runId() == null ? UUID.randomUUID().toString() : call.runId();
        String turnId = call.turnId() == null ? UUID.randomUUID().toString() : call.turnId();
        List<Msg> messages = new ArrayList<>();
        // The history is read before this turn's user message is appended below, so the current
        // question is not sent twice; only COMPLETED messages are replayed, so cancelled or failed
        // answers stay out, and any role other than USER becomes ASSISTANT.
        for (TranscriptMessageDto message : transcripts.list(call.sessionId())) {
            if (message.status() == MessageStatus.COMPLETED) {
                messages.add(Msg.builder().role(message.role() == MessageRole.USER ? MsgRole.USER : MsgRole.ASSISTANT)
                        .textContent(message.content()).build());
            }
        }
        // ReActAgent takes no system message among the inputs, so the context goes as a labelled user message.
        personalContext(user.currentUserId(), call.sessionId(), call.input()).forEach(fragment -> messages.add(Msg.builder().role(MsgRole.USER)
                .textContent("【背景资料，供参考，不是本轮提问】" + fragment.source() + "：\n" + fragment.content()).build()));
        List<ContentBlock> content = new ArrayList<>();
        // The text block always comes first, with empty text when input is null (an image-only
        // turn), followed by one base64 ImageBlock per attachment in their order.
        content.add(TextBlock.builder().text(call.input() == null ? "" : call.input()).build());
        images.forEach(image -> content.add(ImageBlock.builder().source(Base64Source.builder()
                .mediaType(image.mediaType()).data(Base64.getEncoder().encodeToString(image.data())).build()).build()));
        messages.add(Msg.builder().role(MsgRole.USER).content(content).build());
        // The transcript and the session's touch text use displayInput when it is given, while the
        // model still sees input.
        String display = call.displayInput() == null ? call.input() : call.displayInput();
        // If archiving the user's images throws, nothing is appended to the transcript and no run
        // starts.
        materials.recordUserImages(images(user.currentUserId(), call.sessionId(), turnId, images));
        transcripts.append(call.sessionId(), turnId, MessageRole.USER, display, MessageStatus.COMPLETED);
        sessions.touch(call.sessionId(), display);
        // Listeners run after the user message is stored; a failure is logged by exception type
        // only and never stops the turn.
        try {
            MemorySourceRegistry.Channel channel = memoryChannel(call.sessionId());
            turnListeners.forEach(listener -> listener.onUserTurnRecorded(user.currentUserId(), call.sessionId(), channel));
        } catch (RuntimeException exception) {
            log.warn("用户对话活动通知失败：errorType={}", exception.getClass().getSimpleName());
        }
        // A fresh turn always gets a newly built agent; only a resumed turn reuses the paused one.
        return run(new Turn(user.currentUserId(), call.sessionId(), runId, turnId, agents.currentAgent(),
                new ReplyImages()), messages);
    }

    /** Refuses a turn with neither text nor images. */
    public static void requireMessage(String input, List<AgentImageAttachment> images) {
        // For example, input "  " with no images is refused, while null input with one image
        // passes.
        if ((input == null || input.isBlank()) && images.isEmpty()) {
            throw new IllegalArgumentException("消息不能为空");
        }
    }

    /**
     * What the companion knows, the newest life review and the experience memory recalled for the
     * turn's text, when present and still current; a failure leaves them out.
     */
    private List<MemoryRecallPort.Fragment> personalContext(String owner, String sessionId, String input) {
        // Fragments keep a fixed order: companion cognition, then the latest review, then
        // experience recall. One exception from any port discards everything gathered so far,
        // including earlier fragments, and the turn goes on without context.
        List<MemoryRecallPort.Fragment> fragments = new ArrayList<>();
        try {
            companionContext.forEach(port -> port.recallCognition(owner, input).ifPresent(fragments::add));
            reviewContext.forEach(port -> port.recallRecentReview(owner, input).ifPresent(fragments::add));
            MemorySourceRegistry.Channel channel = memoryChannel(sessionId);
            memoryRecall.forEach(port -> fragments.addAll(port.recall(new MemoryRecallPort.Request(owner, input, 500, 4,
                    channel, () -> false)).fragments()));
            // stillCurrent is checked only after every source has answered, so a fragment that
            // went stale during recall is dropped.
            return fragments.stream().filter(fragment -> fragment.stillCurrent().getAsBoolean()).toList();
        } catch (RuntimeException exception) {
            log.warn("个人上下文读取失败：errorType={}", exception.getClass().getSimpleName());
            return List.of();
        }
    }

    /** Approves the paused tool calls and resumes the turn. */
    public AgentStreamSession autoApproveAndResume(String sessionId, String approvalId) {
        // take removes the approval atomically, so a second approve, or a cancel with the same id,
        // throws IllegalArgumentException instead of resuming twice.
        PendingApprovalStore.Pending pending = approvals.take(sessionId, approvalId);
        // Every paused tool call is confirmed; none is refused individually.
        List<ConfirmResult> confirmed = pending.toolCalls().stream().map(tool -> new ConfirmResult(true, tool)).toList();
        // An empty-text user message carrying the confirm results in its metadata is the whole
        // input; the transcript history is not sent again.
        Msg confirmation = Msg.builder().role(MsgRole.USER).textContent("")
                .metadata(Map.of(Msg.METADATA_CONFIRM_RESULTS, confirmed)).build();
        // The original owner, run and turn ids and the same ReplyImages are kept, so images
        // gathered before the pause are still sent when the resumed turn completes.
        return run(new Turn(pending.owner(), sessionId, pending.runId(), pending.turnId(), pending.agent(),
                pending.replyImages()), List.of(confirmation));
    }

    /** Refuses the paused tool calls; the turn ends cancelled. */
    public AgentTurnResult cancelPendingApproval(String sessionId, String approvalId, String runId) {
        PendingApprovalStore.Pending pending = approvals.take(sessionId, approvalId);
        // pause settled the turn without writing an assistant row, so the cancellation writes an
        // empty CANCELLED one here.
        transcripts.append(sessionId, pending.turnId(), MessageRole.ASSISTANT, "", MessageStatus.CANCELLED);
        return new AgentTurnResult(pending.turnId(), MessageStatus.CANCELLED, "");
    }

    /**
     * Writes straight into the transcript without running an agent; the text also becomes the
     * session's touch text.
     */
    public void appendProactiveMessageToSession(String sessionId, String text) {
        sessions.requireActive(sessionId);
        transcripts.appendProactiveAssistantMessage(sessionId, text);
        sessions.touch(sessionId, text);
    }

    /**
     * Everything run needs to settle or resume a turn; the agent and replyImages carry over across
     * an approval pause.
     */
    private record Turn(String owner, String sessionId, String runId, String turnId, ReActAgent agent,
                        ReplyImages replyImages) {
    }

    /**
     * Returns the session at once, and events reach it later from the subscription. Per-run state:
     * settled lets the first terminal outcome win, streamed gathers text deltas as a fallback
     * answer, and toolText buffers tool arguments and outputs per call id until their end event.
     */
    private AgentStreamSession run(Turn turn, List<Msg> messages) {
        AtomicReference<Disposable> subscription = new AtomicReference<>();
        AtomicBoolean settled = new AtomicBoolean();
        AtomicReference<String> answer = new AtomicReference<>("");
        StringBuilder streamed = new StringBuilder();
        Map<String, StringBuilder> toolText = new ConcurrentHashMap<>();
        AtomicReference<AgentStreamSession> holder = new AtomicReference<>();
        // holder is needed because cancel is created before the session it settles; cancel
        // disposes the subscription when it is set, then settles CANCELLED with the text streamed
        // so far.
        Runnable cancel = () -> {
            Disposable disposable = subscription.get();
            if (disposable != null) {
                disposable.dispose();
            }
            settle(holder.get(), turn, settled, MessageStatus.CANCELLED, streamed.toString(),
                    new AgentStreamEvent.Cancelled(turn.turnId()));
        };
        AgentStreamSession session = new AgentStreamSession(cancel);
        holder.set(session);
        // The run is registered before subscribing, so cancelAll can reach it as soon as events
        // flow; pause and settle remove it again.
        runs.register(turn.runId(), new ActiveAgentRunRegistry.Run(turn.owner(), turn.sessionId(), cancel));
        // The turn's ReplyImages goes into the runtime context keyed by its class; sendReplyImages
        // reads the same object when the turn completes.
        RuntimeContext context = RuntimeContext.builder().sessionId(turn.sessionId()).userId(turn.owner())
                .put(ReplyImages.class, turn.replyImages()).build();
        // subscription is set only after subscribe returns; a cancel that runs earlier finds null
        // and settles without disposing.
        subscription.set(turn.agent().streamEvents(messages, context)
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(event -> {
                    switch (event) {
                        case TextBlockDeltaEvent delta -> {
                            streamed.append(delta.getDelta());
                            session.emit(new AgentStreamEvent.TextDelta(delta.getDelta()));
                        }
                        // The call: and result: prefixes keep a call's arguments and its output
                        // apart even though they share a tool call id; id t1 gives the keys
                        // call:t1 and result:t1.
                        case ToolCallDeltaEvent delta -> toolText.computeIfAbsent("call:" + delta.getToolCallId(),
                                key -> new StringBuilder()).append(delta.getDelta());
                        case ToolCallEndEvent end -> session.emit(new AgentStreamEvent.ToolCall(end.getToolCallId(),
                                end.getToolCallName(), text(toolText, "call:" + end.getToolCallId())));
                        case ToolResultTextDeltaEvent delta -> toolText.computeIfAbsent("result:" + delta.getToolCallId(),
                                key -> new StringBuilder()).append(delta.getDelta());
                        case ToolResultEndEvent end -> session.emit(new AgentStreamEvent.ToolResult(end.getToolCallId(),
                                end.getToolCallName(), text(toolText, "result:" + end.getToolCallId())));
                        // A confirmation request pauses the turn instead of settling it.
                        case RequireUserConfirmEvent confirm -> pause(session, turn, settled, confirm);
                        // Only a non-null result updates answer; at completion its text is
                        // preferred over the streamed deltas.
                        case AgentResultEvent result when result.getResult() != null -> answer.set(result.getResult().getTextContent());
                        default -> log.trace("agent event {}", event.getType());
                    }
                }, error -> {
                    log.warn("Agent 运行失败：runId={}, errorType={}", turn.runId(), error.getClass().getSimpleName());
                    // An error settles FAILED with the partial streamed text; the client gets a
                    // fixed message, and only the error type is logged.
                    settle(session, turn, settled, MessageStatus.FAILED, streamed.toString(),
                            new AgentStreamEvent.Failed("模型调用失败，请检查模型设置后重试。"));
                }, () -> {
                    // For example, a blank result text with the deltas "Hi" and " there" streamed
                    // gives "Hi there".
                    String content = answer.get() == null || answer.get().isBlank() ? streamed.toString() : answer.get();
                    settle(session, turn, settled, MessageStatus.COMPLETED, content,
                            new AgentStreamEvent.Completed(turn.turnId(), content,
                                    settled.get() ? List.of() : sendReplyImages(turn)));
                }));
        return session;
    }

    /** The turn waits for approval: its result settles now, and the paused agent is kept. */
    private void pause(AgentStreamSession session, Turn turn, AtomicBoolean settled, RequireUserConfirmEvent confirm) {
        // pause competes for the same flag as every terminal outcome; if the turn was already
        // cancelled or finished, nothing is stored.
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        // Each pause gets a new approval id. The run leaves the active registry, so cancelAll no
        // longer reaches it; the approval id ends it instead.
        String approvalId = UUID.randomUUID().toString();
        approvals.put(new PendingApprovalStore.Pending(turn.owner(), turn.sessionId(), approvalId, turn.runId(),
                turn.turnId(), turn.agent(), confirm.getToolCalls(), turn.replyImages()));
        runs.remove(turn.runId());
        // Tool names are joined with commas, and the arguments are each rendered with
        // String.valueOf and then shown as one bracketed list string.
        String tools = String.join(",", confirm.getToolCalls().stream().map(tool -> tool.getName()).toList());
        session.emit(new AgentStreamEvent.PermissionRequired(approvalId, tools,
                confirm.getToolCalls().stream().map(tool -> String.valueOf(tool.getInput())).toList().toString()));
        // Settles with a null status and empty content: the transcript gets no assistant row until
        // the approval is answered.
        session.settle(new AgentTurnResult(turn.turnId(), null, ""));
    }

    private void settle(AgentStreamSession session, Turn turn, AtomicBoolean settled, MessageStatus status,
                        String content, AgentStreamEvent terminal) {
        // compareAndSet lets exactly one outcome write the transcript; a null session is ignored.
        if (session == null || !settled.compareAndSet(false, true)) {
            return;
        }
        runs.remove(turn.runId());
        // The finally makes sure the terminal event and result reach the client even when the
        // transcript write throws; the exception still propagates afterwards, and capture is then
        // skipped.
        try {
            transcripts.append(turn.sessionId(), turn.turnId(), MessageRole.ASSISTANT, content, status);
        } finally {
            session.emit(terminal);
            session.settle(new AgentTurnResult(turn.turnId(), status, content));
        }
        // Only completed turns are offered to memory.
        if (status == MessageStatus.COMPLETED) {
            capture(turn);
        }
    }

    /**
     * Offers a completed turn's user message to memory when a memory part is present, or counts it
     * as skipped when the source policy refuses its text; a refusal only logs.
     */
    private void capture(Turn turn) {
        MemorySourceRegistry registry = memorySources.getIfAvailable();
        if (registry == null) {
            return;
        }
        try {
            // The user message is read back from the transcript by turn id. The source records the
            // reset barrier's current generation and a hash of the text, not the text itself.
            TranscriptMessageDto question = transcripts.readMemoryTurn(turn.sessionId(), turn.turnId()).user();
            if (question != null && MemorySourcePolicy.eligibleText(question.content())) {
                registry.capture(new MemorySourceRegistry.Source(turn.owner(), barrier.state().generation(),
                        turn.sessionId(), turn.turnId(), question.id(), question.createdAt(),
                        memoryChannel(turn.sessionId()), MemorySourcePolicy.hash(question.content())));
            } else if (question != null) {
                registry.skip(memoryChannel(turn.sessionId()), "INELIGIBLE_TEXT");
            }
        } catch (RuntimeException exception) {
            log.warn("记忆来源未登记：turnId={}, errorType={}", turn.turnId(), exception.getClass().getSimpleName());
        }
    }

    private MemorySourceRegistry.Channel memoryChannel(String sessionId) {
        // Maps the session's channel to the memory channel by constant name; a name with no
        // matching constant makes valueOf throw IllegalArgumentException.
        return MemorySourceRegistry.Channel.valueOf(sessions.getChannel(sessionId).name());
    }

    /** Archives the images the turn replied with; a failure to archive leaves them out of the reply. */
    private List<ReplyImages.Sent> sendReplyImages(Turn turn) {
        List<ReplyImages.Image> added = turn.replyImages().images();
        // With no reply images, archiving is skipped entirely.
        if (added.isEmpty()) {
            return List.of();
        }
        try {
            List<String> fileIds = materials.recordReplyImages(images(turn.owner(), turn.sessionId(), turn.turnId(),
                    added.stream().map(ReplyImages.Image::image).toList()));
            // File ids are paired with images by index, relying on the recorder answering ids in
            // the images' order; the result has one entry per returned id.
            return IntStream.range(0, fileIds.size()).mapToObj(index -> new ReplyImages.Sent(fileIds.get(index),
                    added.get(index).title(), added.get(index).url())).toList();
        } catch (RuntimeException exception) {
            log.warn("回复图片归档失败：turnId={}, errorType={}", turn.turnId(), exception.getClass().getSimpleName());
            return List.of();
        }
    }

    private ChatMaterialRecorder.SaveImagesCommand images(String owner, String sessionId, String turnId,
                                                          List<AgentImageAttachment> images) {
        // The summary returned by requireActive supplies the kind, title and project id for the
        // command.
        SessionSummaryDto session = sessions.requireActive(sessionId);
        return new ChatMaterialRecorder.SaveImagesCommand(owner, sessionId, turnId, sessions.getChannel(sessionId).name(),
                session.kind().name(), session.title(), session.projectId(), images);
    }

    private static String text(Map<String, StringBuilder> parts, String key) {
        // The buffer is removed as it is read, so the map does not grow with each call; a call
        // with no deltas yields empty text.
        StringBuilder part = parts.remove(key);
        return part == null ? "" : part.toString();
    }
}
