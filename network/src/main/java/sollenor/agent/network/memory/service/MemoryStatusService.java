/*
 * Builds the memory status view. State, limits and runtime policy come through MemoryService.
 * Today's UTC usage, source and operation counts, and skip counts are read from the status
 * repository, and the pause reasons are derived from these figures.
 */
package sollenor.agent.network.memory.service;

import sollenor.agent.network.memory.dto.MemoryDtos;
import sollenor.agent.network.memory.model.MemoryModels;
import sollenor.agent.network.memory.repository.MemoryRecallRepository;
import sollenor.agent.network.memory.repository.MemoryStatusRepository;

import java.time.Clock;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MemoryStatusService {
    private final MemoryService memory;
    private final MemoryStatusRepository repository;
    private final MemoryRecallRepository recall;
    private final Clock clock;

    public MemoryDtos.StatusResponse status() {
        // Each MemoryService call enters the barrier and its transactions separately, so state and
        // limits are read in different transactions.
        MemoryModels.State state = memory.state();
        MemoryModels.Grant grant = state.grant();
        String space = state.settings().spaceId(); MemoryModels.Limits limits = memory.limits(grant);
        // The UTC date key matches the one MemoryService uses when recording skips.
        String day = clock.instant().atZone(ZoneOffset.UTC).toLocalDate().toString();
        MemoryStatusRepository.Usage usage = repository.usage(space, day);
        List<String> pauses = pauseReasons(state.authorized(), state.settings().autoSave(), state.settings().autoRecall(),
                space, limits.legacyQueryMeter(), limits.writeLimit(), limits.statusLimit(), limits.recallLimit(), usage);
        // The total counts both captured and revoked sources, while the second figure counts
        // captured sources only.
        return new MemoryDtos.StatusResponse(repository.sources(space, "CAPTURED") + repository.sources(space, "REVOKED"),
                repository.sources(space, "CAPTURED"), repository.operations(space), repository.oldestPending(space), List.copyOf(pauses),
                new MemoryDtos.UsageResponse(day, usage.writeCalls(), usage.legacyCombinedQueries(), usage.statusCalls(),
                        usage.recallCalls(), limits.writeLimit(), limits.statusLimit(), limits.recallLimit()),
                repository.skipped(space, day));
    }

    public MemoryDtos.RuntimePolicyResponse runtimePolicy() {
        MemoryModels.RuntimePolicy policy = memory.runtimePolicy();
        return new MemoryDtos.RuntimePolicyResponse(policy.version(), policy.batchSize(), policy.dailyWriteLimit(),
                policy.dailyStatusLimit(), policy.dailyRecallLimit());
    }

    /**
     * Not being authorized short-circuits with a single reason. Otherwise reasons follow a fixed
     * order, and a budget counts as exhausted once usage reaches the limit. For example, save off
     * and 100 write calls against a write limit of 100 give [SAVE_DISABLED,
     * WRITE_BUDGET_EXHAUSTED].
     */
    private List<String> pauseReasons(boolean authorized, boolean save, boolean recall, String space,
                                      boolean legacy, int writeLimit, int statusLimit, int recallLimit,
                                      MemoryStatusRepository.Usage usage) {
        ArrayList<String> pauses = new ArrayList<>();
        if (!authorized) { pauses.add("NOT_AUTHORIZED"); return pauses; }
        if (!save) pauses.add("SAVE_DISABLED");
        if (!recall) pauses.add("RECALL_DISABLED");
        // The legacy meter counts all queries against the recall limit only.
        if (legacy) {
            if (usage.legacyCombinedQueries() >= recallLimit) pauses.add("LEGACY_QUERY_BUDGET_EXHAUSTED");
            return pauses;
        }
        // The separate write, status and recall meters apply only when the legacy meter is off.
        if (usage.writeCalls() >= writeLimit) pauses.add("WRITE_BUDGET_EXHAUSTED");
        if (usage.statusCalls() >= statusLimit) pauses.add("STATUS_BUDGET_EXHAUSTED");
        if (usage.recallCalls() >= recallLimit) pauses.add("RECALL_BUDGET_EXHAUSTED");
        return pauses;
    }
}
