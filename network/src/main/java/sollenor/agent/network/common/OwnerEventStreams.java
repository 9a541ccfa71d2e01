package sollenor.agent.network.common;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Per-owner server-sent event streams: every subscriber of an owner gets each snapshot as the event
 * that {@code event} builds; a subscriber that has gone away is dropped.
 */
@Slf4j
@RequiredArgsConstructor
public class OwnerEventStreams<T> {

    private final Function<T, SseEmitter.SseEventBuilder> event;
    private final String goneMessage;
    private final Map<String, Set<SseEmitter>> clients = new ConcurrentHashMap<>();

    public SseEmitter subscribe(String owner, T initial) {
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

    public void publish(String owner, T snapshot) {
        Set<SseEmitter> subscribers = clients.getOrDefault(owner, Set.of());
        subscribers.forEach(emitter -> send(subscribers, emitter, snapshot));
    }

    /** Ends every open stream. */
    public void close() {
        clients.values().forEach(subscribers -> subscribers.forEach(SseEmitter::complete));
    }

    private void send(Set<SseEmitter> subscribers, SseEmitter emitter, T snapshot) {
        try {
            emitter.send(event.apply(snapshot));
        } catch (IOException | IllegalStateException e) {
            log.debug("{}：{}", goneMessage, e.getClass().getSimpleName());
            subscribers.remove(emitter);
        }
    }
}
