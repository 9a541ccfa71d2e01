package sollenor.agent.network.review.life;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Per-owner SSE of the companion board: each subscriber gets the view as event "companion" on
 * subscribe and after every change.
 */
@Slf4j
@Service
public class LifeCompanionStreamService {

    private final Map<String, Set<SseEmitter>> clients = new ConcurrentHashMap<>();

    public SseEmitter subscribe(String owner, LifeCompanionModels.CompanionView initial) {
        // A timeout of 0 keeps the stream open until the client leaves.
        SseEmitter emitter = new SseEmitter(0L);
        Set<SseEmitter> subscribers = clients.computeIfAbsent(owner, ignored -> ConcurrentHashMap.newKeySet());
        subscribers.add(emitter);
        emitter.onCompletion(() -> subscribers.remove(emitter));
        emitter.onTimeout(() -> subscribers.remove(emitter));
        emitter.onError(error -> subscribers.remove(emitter));
        send(subscribers, emitter, initial);
        return emitter;
    }

    public void publish(String owner, LifeCompanionModels.CompanionView snapshot) {
        Set<SseEmitter> subscribers = clients.getOrDefault(owner, Set.of());
        subscribers.forEach(emitter -> send(subscribers, emitter, snapshot));
    }

    /** Open streams would hold the graceful shutdown until its timeout, so they end first. */
    @EventListener(ContextClosedEvent.class)
    public void close() {
        clients.values().forEach(subscribers -> subscribers.forEach(SseEmitter::complete));
    }

    private static void send(Set<SseEmitter> subscribers, SseEmitter emitter, LifeCompanionModels.CompanionView view) {
        try {
            emitter.send(SseEmitter.event().name("companion").data(view));
        } catch (IOException | IllegalStateException e) {
            log.debug("陪伴事件客户端已断开：{}", e.getClass().getSimpleName());
            subscribers.remove(emitter);
        }
    }
}
