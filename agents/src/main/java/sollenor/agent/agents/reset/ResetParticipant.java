package sollenor.agent.agents.reset;

import java.io.IOException;
import java.util.List;

/**
 * A part that holds personal data and takes part in the factory reset. Only {@link #id()} is
 * required; the other steps default to doing nothing.
 */
public interface ResetParticipant {

    String id();

    /** Changes when what this participant would delete changes. */
    default String scopeVersion(String owner) {
        return "v1";
    }

    /** Extra lines for the preview's delete list. */
    default List<String> additionalDeletes(String owner) {
        return List.of();
    }

    default void stop(String owner) throws IOException {
    }

    default void preflight(String owner) throws IOException {
    }

    default void clean(String owner) throws IOException {
    }

    default void resume() {
    }

    /** NOT_INTEGRATED, NOT_REQUIRED, COMPLETE, FAILED, UNKNOWN, PROCESSING or PENDING. */
    default String remoteStatus(String owner, String resetId) {
        return "NOT_INTEGRATED";
    }
}
