package sollenor.agent.network.review.life;

import sollenor.agent.network.common.OwnerEventStreams;

import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Per-owner SSE of the companion board: each subscriber gets the view as event "companion" on
 * subscribe and after every change.
 */
@Service
public class LifeCompanionStreamService {

    private final OwnerEventStreams<LifeCompanionModels.CompanionView> streams = new OwnerEventStreams<>(
            view -> SseEmitter.event().name("companion").data(view), "陪伴事件客户端已断开");

    public SseEmitter subscribe(String owner, LifeCompanionModels.CompanionView initial) {
        return streams.subscribe(owner, initial);
    }

    public void publish(String owner, LifeCompanionModels.CompanionView snapshot) {
        streams.publish(owner, snapshot);
    }

    /**
     * Open streams would hold the graceful shutdown until its timeout, so they end first. Not
     * public, so the reset guard, which covers public methods, lets it run whatever its state.
     */
    @EventListener(ContextClosedEvent.class)
    void close() {
        streams.close();
    }
}
