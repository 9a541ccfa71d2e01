package sollenor.agent.network.push;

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
 * Per-owner SSE: each subscriber gets the status as event "status" on subscribe and after every
 * change; a null status (the factory reset cleared the notices) goes out as event "refresh", which
 * tells the client to fetch the status again.
 */
@Slf4j
@Service
public class IosPushStreamService {

    private final Map<String, Set<SseEmitter>> clients = new ConcurrentHashMap<>();

    public SseEmitter subscribe(String ownerId, IosPushDtos.IosPushStatusResponse initial) {
        // A timeout of 0 keeps the stream open until the client leaves.
        SseEmitter emitter = new SseEmitter(0L);
        Set<SseEmitter> subscribers = clients.computeIfAbsent(ownerId, ignored -> ConcurrentHashMap.newKeySet());
        subscribers.add(emitter);
        emitter.onCompletion(() -> subscribers.remove(emitter));
        emitter.onTimeout(() -> subscribers.remove(emitter));
        emitter.onError(error -> subscribers.remove(emitter));
        send(subscribers, emitter, initial);
        return emitter;
    }

    public void publish(String ownerId, IosPushDtos.IosPushStatusResponse snapshot) {
        Set<SseEmitter> subscribers = clients.getOrDefault(ownerId, Set.of());
        subscribers.forEach(emitter -> send(subscribers, emitter, snapshot));
    }

    /** Open streams would hold the graceful shutdown until its timeout, so they end first. */
    @EventListener(ContextClosedEvent.class)
    public void close() {
        clients.values().forEach(subscribers -> subscribers.forEach(SseEmitter::complete));
    }

    private static void send(Set<SseEmitter> subscribers, SseEmitter emitter, IosPushDtos.IosPushStatusResponse snapshot) {
        try {
            emitter.send(snapshot == null
                    ? SseEmitter.event().name("refresh").data("{}")
                    : SseEmitter.event().name("status").data(snapshot));
        } catch (IOException | IllegalStateException e) {
            log.debug("iOS 推送事件客户端已断开：{}", e.getClass().getSimpleName());
            subscribers.remove(emitter);
        }
    }
}
