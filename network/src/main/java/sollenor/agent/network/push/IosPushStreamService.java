package sollenor.agent.network.push;

import sollenor.agent.network.common.OwnerEventStreams;

import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Per-owner SSE: each subscriber gets the status as event "status" on subscribe and after every
 * change; a null status (the factory reset cleared the notices) goes out as event "refresh", which
 * tells the client to fetch the status again.
 */
@Service
public class IosPushStreamService {

    private final OwnerEventStreams<IosPushDtos.IosPushStatusResponse> streams = new OwnerEventStreams<>(
            snapshot -> snapshot == null
                    ? SseEmitter.event().name("refresh").data("{}")
                    : SseEmitter.event().name("status").data(snapshot),
            "iOS 推送事件客户端已断开");

    public SseEmitter subscribe(String ownerId, IosPushDtos.IosPushStatusResponse initial) {
        return streams.subscribe(ownerId, initial);
    }

    public void publish(String ownerId, IosPushDtos.IosPushStatusResponse snapshot) {
        streams.publish(ownerId, snapshot);
    }

    /** Open streams would hold the graceful shutdown until its timeout, so they end first. */
    @EventListener(ContextClosedEvent.class)
    public void close() {
        streams.close();
    }
}
