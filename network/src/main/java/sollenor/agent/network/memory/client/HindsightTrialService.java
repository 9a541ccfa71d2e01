/*
 * Persists a single trial connection and keeps the live gateway in step with it. On startup load
 * rebuilds the adapter from the saved row. connect validates the input, resolves the token,
 * derives a payload hash, and answers a replayed request id from the saved row. Otherwise it
 * builds a new adapter, probes it read-only, and inside connections.change checks the expected
 * version and upserts row 1. Only then does it switch the gateway, and the new adapter is closed
 * if any earlier step throws, so a refused save leaves the previous connection in use.
 */
package sollenor.agent.network.memory.client;

import sollenor.agent.agents.memory.MemorySourcePolicy;
import sollenor.agent.network.memory.dto.MemoryDtos;
import sollenor.agent.network.memory.dto.MemoryTrialDtos;
import sollenor.agent.network.memory.repository.MemoryConnectionRepository;
import sollenor.agent.network.memory.repository.MemoryRemoteOperationRepository;
import sollenor.agent.network.memory.service.MemoryRequestException;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * The real-chat trial connection to a memory server: saved only after an explicit read-only
 * readiness check, kept in one row, and handed to {@link HindsightGateway} as the live adapter.
 * A token left empty keeps the saved one for the same endpoint; clearToken removes it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class HindsightTrialService {
    private final JdbcTemplate jdbc;
    private final MemoryConnectionRepository connections;
    private final MemoryRemoteOperationRepository operations;
    private final HindsightGateway gateway;
    private final HindsightReadinessService readiness;
    private final ObjectMapper mapper;

    private record Stored(long version, String endpoint, String token, String chain, boolean allowPlaintext,
                          String bankId, String requestId, String hash) {
    }

    /**
     * Maps the processing_chain column to chain and payload_hash to hash.
     */
    private static final RowMapper<Stored> STORED = (rs, n) -> new Stored(rs.getLong("version"),
            rs.getString("endpoint"), rs.getString("token"), rs.getString("processing_chain"),
            rs.getBoolean("allow_plaintext"), rs.getString("bank_id"), rs.getString("request_id"),
            rs.getString("payload_hash"));

    @PostConstruct
    void load() {
        // A saved row that no longer builds a valid adapter is logged by error type only, leaving
        // endpoint and token out of the log, and startup continues without an active trial.
        stored().ifPresent(row -> {
            try {
                gateway.use(active(row.endpoint(), row.token(), row.chain(), row.allowPlaintext(), row.bankId()));
            } catch (IllegalArgumentException invalid) {
                log.warn("已保存的试用连接无效，未启用：errorType={}", invalid.getClass().getSimpleName());
            }
        });
    }

    public MemoryTrialDtos.Connection connection() {
        return present(stored().orElse(null));
    }

    public MemoryTrialDtos.Connection connect(MemoryTrialDtos.Connect input) {
        // Nothing is checked or saved until the caller has accepted the trial risks.
        if (input == null || !input.acceptTrialRisks()) {
            throw new MemoryRequestException(400, "请先确认试用连接的远端处理与删除风险");
        }
        // The request id must be 1 to 80 letters, digits, underscores or hyphens, and the expected
        // version must not be negative.
        if (input.requestId() == null || !input.requestId().matches("[a-zA-Z0-9_-]{1,80}") || input.expectedVersion() < 0
                || input.endpoint() == null || input.processingChain() == null) {
            throw new MemoryRequestException(400, "请填写连接地址、处理链、版本和有效请求标识");
        }
        Stored saved = stored().orElse(null);
        String endpoint = input.endpoint().strip();
        String bankId = Objects.requireNonNullElse(input.bankId(), "").strip();
        String token = input.clearToken() ? "" : input.token() != null && !input.token().isEmpty() ? input.token()
                : saved != null && saved.endpoint().equals(endpoint) ? saved.token() : "";
        // The hash covers the version, endpoint, hashed token, chain, plaintext flag and bank id,
        // but not the request id, so a replay matches only when all of these are the same.
        String hash = MemorySourcePolicy.hash(input.expectedVersion() + "\n" + endpoint + "\n" + MemorySourcePolicy.hash(token)
                + "\n" + input.processingChain() + "\n" + input.allowPlaintext() + "\n" + bankId);
        // A replayed request id answers the connection it saved; with another payload it is refused.
        if (saved != null && saved.requestId().equals(input.requestId())) {
            if (!saved.hash().equals(hash)) {
                throw new MemoryRequestException(409, "请求 ID 已用于另一项连接保存");
            }
            // A replay returns the saved row without a new probe or version check.
            return present(saved);
        }
        // Building the adapter first rejects an invalid endpoint, token, chain or bank id before
        // any network call.
        HindsightGateway.Active next = active(endpoint, token, input.processingChain(), input.allowPlaintext(), bankId);
        Stored updated;
        try {
            // The probe uses the resolved token and the same plaintext flag that the adapter will
            // use.
            MemoryDtos.ConnectionTestResponse check = readiness.probe(next.endpoint(), token, input.allowPlaintext());
            if (!check.ready()) {
                throw new MemoryRequestException(409, "试用连接未通过只读就绪检查：" + check.message());
            }
            // The version check and upsert run inside the callback handed to connections.change
            // together with the new adapter's fingerprint.
            updated = connections.change(next.adapter().recipientFingerprint(), () -> {
                // The version is re-read inside the callback, and a missing row counts as 0, so
                // the first save must send expectedVersion 0.
                long version = stored().map(Stored::version).orElse(0L);
                if (version != input.expectedVersion()) {
                    throw new MemoryRequestException(409, "试用连接已变化，请刷新后重试");
                }
                // Upserts the single row with id 1 and increments its version, e.g. 3 becomes 4.
                jdbc.update("""
                        INSERT INTO memory_trial_connection(id,version,endpoint,token,processing_chain,allow_plaintext,
                        bank_id,request_id,payload_hash) VALUES(1,?,?,?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET
                        version=excluded.version,endpoint=excluded.endpoint,token=excluded.token,
                        processing_chain=excluded.processing_chain,allow_plaintext=excluded.allow_plaintext,
                        bank_id=excluded.bank_id,request_id=excluded.request_id,payload_hash=excluded.payload_hash
                        """, version + 1, endpoint, token, input.processingChain(), input.allowPlaintext(), bankId,
                        input.requestId(), hash);
                return stored().orElseThrow();
            });
        } catch (RuntimeException failure) {
            // The adapter was never handed to the gateway, so it is closed here before the failure
            // is rethrown.
            next.adapter().close();
            throw failure;
        }
        // The gateway switches only after the row is stored.
        gateway.use(next);
        return present(updated);
    }

    /** Builds the adapter, which refuses an invalid endpoint, token, chain or bank id. */
    private HindsightGateway.Active active(String endpoint, String token, String chain, boolean allowPlaintext,
                                           String bankId) {
        // URI.create throws IllegalArgumentException on malformed syntax, which is the exception
        // load catches.
        URI uri = URI.create(endpoint);
        return new HindsightGateway.Active(HindsightHttpAdapter.forTrial(uri, token, chain, operations, mapper,
                allowPlaintext, bankId), uri, token, allowPlaintext);
    }

    private Optional<Stored> stored() {
        // Only row id 1 is ever read or written.
        return jdbc.query("SELECT * FROM memory_trial_connection WHERE id=1", STORED).stream().findFirst();
    }

    private MemoryTrialDtos.Connection present(Stored row) {
        // With no saved row the placeholder reports version 0, which is what the next connect must
        // send.
        if (row == null) {
            return new MemoryTrialDtos.Connection(0, false, "", "", false, false, "", "尚未保存试用连接");
        }
        // Only whether a token is set is exposed, never the token itself, and secure is recomputed
        // from the stored endpoint.
        return new MemoryTrialDtos.Connection(row.version(), true, row.endpoint(), row.chain(),
                HindsightReadinessService.secure(URI.create(row.endpoint())), !row.token().isEmpty(),
                gateway.recipientFingerprint(), "试用连接已保存；远端删除按记录逐项核对", row.bankId());
    }
}
