package sollenor.agent.network.record.model;

import java.time.Instant;
import java.time.LocalDate;

public final class RecordModels {
    /**
     * Holder for the read models of journal records; never instantiated.
     */
    private RecordModels() {}

    public record RecordEntry(String id, LocalDate recordDate, String contentText) {}

    /** text is the first 600 characters of the record; truncated tells whether more follows. */
    public record JournalFragment(String id, LocalDate recordDate, String text, boolean truncated, Instant updatedAt) {}
}
