package sollenor.agent.network.memory.client;

import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import jakarta.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * The one memory gateway bean. It hands each call to the adapter of the saved connection, which
 * {@link HindsightTrialService} builds and swaps; the replaced adapter is closed. Without a
 * connection the fingerprint is "" and every call answers UNKNOWN or nothing.
 */
@Component
public class HindsightGateway implements MemoryWriteGateway, MemoryRecallGateway, MemoryRemoteGateway {

    /** The connection the adapter was built from, for the readiness check. */
    record Active(HindsightHttpAdapter adapter, URI endpoint, String token, boolean allowPlaintext) {
    }

    private volatile Active active;

    Active active() {
        return active;
    }

    synchronized void use(Active next) {
        Active previous = active;
        active = next;
        if (previous != null) {
            previous.adapter().close();
        }
    }

    @Override
    public String recipientFingerprint() {
        Active current = active;
        return current == null ? "" : current.adapter().recipientFingerprint();
    }

    @Override
    public Outcome submit(Write request, BooleanSupplier cancelled) {
        Active current = active;
        return current == null ? Outcome.UNKNOWN : current.adapter().submit(request, cancelled);
    }

    @Override
    public Outcome query(String operationId, Target target, BooleanSupplier cancelled) {
        Active current = active;
        return current == null ? Outcome.UNKNOWN : current.adapter().query(operationId, target, cancelled);
    }

    @Override
    public List<Candidate> recall(Query request, Control control) {
        Active current = active;
        return current == null ? List.of() : current.adapter().recall(request, control);
    }

    @Override
    public DeletionResult deleteAndVerify(Target target) {
        Active current = active;
        return current == null ? DeletionResult.UNKNOWN : current.adapter().deleteAndVerify(target);
    }

    @PreDestroy
    public void close() {
        use(null);
    }
}
