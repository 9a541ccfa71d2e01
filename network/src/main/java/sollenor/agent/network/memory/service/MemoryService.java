/*
 * Manages one user's memory consent, settings and source captures, all keyed by a space id that
 * the repository derives from the current user id and the configured environment. Every public
 * operation that reaches the repository goes through guarded, which enters the reset barrier,
 * reconciles the stored grant against the remote recipient fingerprint in one transaction, then
 * runs the body in a second transaction. Authorize and revoke are idempotent per request id: a
 * SHA-256 hash of the request fields is stored with the result, and a repeated id replays that
 * result only if kind and hash match. Saving or recalling is allowed only while the grant is
 * active and its fingerprint equals the gateway's current one.
 */
package sollenor.agent.network.memory.service;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.agents.memory.MemorySourceRegistry;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.network.memory.client.MemoryRemoteGateway;
import sollenor.agent.network.memory.model.MemoryModels;
import sollenor.agent.network.memory.repository.MemoryRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class MemoryService implements MemorySourceRegistry {
    private final MemoryRepository repository;
    private final ResetBarrier barrier;
    private final CurrentUserProvider user;
    private final Clock clock;
    private final MemoryRemoteGateway remote;
    private final TransactionTemplate transaction;
    private final String environment;
    // Striped locks: each source id maps to one of a fixed pool of locks.
    private final ReentrantLock[] sourceLocks = IntStream.range(0, 256).mapToObj(index -> new ReentrantLock()).toArray(ReentrantLock[]::new);

    public ReentrantLock sourceOperationLock(String sourceId) {
        // floorMod keeps the index in 0..255 even for a negative hashCode; for example a hashCode
        // of -1 gives 255. The same id always maps to the same lock, but distinct ids can share
        // one.
        return sourceLocks[Math.floorMod(sourceId.hashCode(), sourceLocks.length)];
    }

    /**
     * The environment defaults to desktop when the property is absent and must be 1 to 40 letters,
     * digits, underscores or hyphens, because it becomes part of the space key; anything else
     * fails construction with IllegalArgumentException.
     */
    public MemoryService(MemoryRepository repository, ResetBarrier barrier, CurrentUserProvider user, Clock automationClock,
                         MemoryRemoteGateway remote, PlatformTransactionManager manager, @Value("${sollenor.memory.environment:desktop}") String environment) {
        this.repository = repository;
        this.barrier = barrier;
        this.user = user;
        this.clock = automationClock;
        this.remote = remote;
        // One template serves both transactions that guarded opens for each call.
        this.transaction = new TransactionTemplate(manager);
        if (environment == null || !environment.matches("[a-zA-Z0-9_-]{1,40}")) throw new IllegalArgumentException("记忆环境标识无效");
        this.environment = environment;
    }

    public MemoryModels.Settings settings() {
        // currentGrant runs again inside the body transaction so a grant held by another recipient
        // is revoked before the settings are read.
        return guarded(null, () -> { String space = space(); currentGrant(space); return repository.settings(space); });
    }

    public MemoryModels.Grant grant() { return guarded(null, () -> currentGrant(space())); }

    /**
     * A null fingerprint from the gateway is mapped to an empty string, so null and empty both
     * mean no remote recipient.
     */
    public boolean remoteAvailable() { return !fingerprint().isEmpty(); }

    public MemoryModels.State state() {
        return guarded(null, () -> {
            String space = space();
            MemoryModels.Grant grant = currentGrant(space);
            String recipient = fingerprint();
            // The authorized flag applies the same test as allowed, but without checking the save
            // or recall purpose.
            return new MemoryModels.State(repository.settings(space), grant, recipient, grant.active() && !recipient.isEmpty() && recipient.equals(grant.fingerprint()));
        });
    }

    /**
     * Only enabling a purpose is checked against the grant; turning both save and recall off
     * always passes. The version goes to the repository with the new flags, and the settings are
     * re-read for the return value.
     */
    public MemoryModels.Settings saveSettings(long expectedVersion, boolean save, boolean recall) {
        if (expectedVersion < 0) throw new MemoryRequestException(400, "记忆设置版本无效");
        return guarded(null, () -> {
            String space = space();
            MemoryModels.Grant grant = currentGrant(space);
            if ((save && !allowed(grant, true)) || (recall && !allowed(grant, false))) {
                throw new MemoryRequestException(409, "请先确认当前接收方及对应记忆用途授权");
            }
            repository.settings(space, expectedVersion, save, recall);
            return repository.settings(space);
        });
    }

    public MemoryModels.AuthorizationResult authorize(MemoryModels.Authorization input) {
        validate(input);
        return guarded(null, () -> {
            String space = space();
            // Channels go through a TreeSet so that order and duplicates do not change the hash:
            // [B, A, A] and [A, B] both render as "[A, B]". The request id is left out because it
            // is the lookup key.
            String hash = hash(input.expectedRevision() + ":" + input.recipientFingerprint() + ":" + input.allowSave() + ":"
                    + input.allowRecall() + ":" + new TreeSet<>(input.channels()) + ":" + input.retentionDays() + ":"
                    + input.dailyWriteLimit() + ":" + input.dailyQueryLimit() + ":" + input.policyVersion() + ":"
                    + input.recallMode() + ":" + input.continuousProcessing() + ":" + input.acknowledgeSourceImpact());
            // Replay runs before the fingerprint check, so a retried request gets its stored
            // result back even if the remote recipient has changed since.
            var previous = replay(space, input.requestId(), "AUTHORIZE", hash);
            if (previous.isPresent()) return previous.get();
            // The submitted fingerprint must equal the one the gateway reports now, so a consent
            // screen shown for an older recipient is refused with 409.
            if (!input.recipientFingerprint().equals(fingerprint()) || !remoteAvailable()) throw new MemoryRequestException(409, "远端记忆尚未接入或接收方已变化");
            Instant now = clock.instant();
            repository.authorize(space, input, now);
            // The result reports expectedRevision + 1; for example, expected revision 3 yields
            // revision 4, stamped with the clock time also passed to repository.authorize.
            MemoryModels.AuthorizationResult result = new MemoryModels.AuthorizationResult(input.expectedRevision() + 1, now);
            // The command record is written in the same transaction as the authorization, so the
            // stored replay and the grant change commit or roll back together.
            repository.command(space, input.requestId(), "AUTHORIZE", hash, result);
            return result;
        });
    }

    public MemoryModels.AuthorizationResult revoke(long expectedRevision, String requestId) {
        if (expectedRevision < 0) throw new MemoryRequestException(400, "记忆授权版本无效"); requestId(requestId);
        return guarded(null, () -> {
            // Only the expected revision is hashed, so reusing a request id with a different
            // revision is rejected as a conflicting request.
            String space = space(); String hash = hash(Long.toString(expectedRevision));
            var previous = replay(space, requestId, "REVOKE", hash); if (previous.isPresent()) return previous.get();
            repository.revoke(space, expectedRevision);
            MemoryModels.Settings current = repository.settings(space);
            // Revoking also turns save and recall off, writing at the settings' current version.
            // No fingerprint check is made, so revocation works without a remote recipient.
            repository.settings(space, current.version(), false, false);
            MemoryModels.AuthorizationResult result = new MemoryModels.AuthorizationResult(expectedRevision + 1, clock.instant());
            repository.command(space, requestId, "REVOKE", hash, result);
            return result;
        });
    }

    public MemoryModels.Limits limits(MemoryModels.Grant grant) {
        return guarded(null, () -> MemoryModels.Limits.of(grant, repository.runtimePolicy(space())));
    }

    public MemoryModels.RuntimePolicy runtimePolicy() { return guarded(null, () -> repository.runtimePolicy(space())); }

    public MemoryModels.RuntimePolicy saveRuntimePolicy(long expectedVersion, int batchSize, int writeLimit,
                                                        int statusLimit, int recallLimit) {
        // All bounds are checked before the barrier is entered: batch size 1 to 20, each daily
        // limit 1 to 100000, and a non-negative version.
        if (expectedVersion < 0 || batchSize < 1 || batchSize > 20 || writeLimit < 1 || writeLimit > 100000
                || statusLimit < 1 || statusLimit > 100000 || recallLimit < 1 || recallLimit > 100000) {
            throw new MemoryRequestException(400, "请填写有效的运行批次与每日调用保护（1—100000）。");
        }
        return guarded(null, () -> repository.runtimePolicy(space(), expectedVersion, batchSize, writeLimit,
                statusLimit, recallLimit));
    }

    /**
     * Skip counting is best effort. A null channel or a reason that is not 1 to 40 uppercase
     * letters or underscores is ignored silently, and any runtime failure is only logged by
     * exception type.
     */
    public void skip(MemorySourceRegistry.Channel channel, String reason) {
        if (channel == null || reason == null || !reason.matches("[A-Z_]{1,40}")) return;
        try {
            guarded(null, () -> {
                String space = space(); MemoryModels.Grant grant = currentGrant(space);
                // A skip is counted only when auto-save is on, saving is allowed and the channel
                // is granted, so it counts only sources that could otherwise have been captured.
                if (!repository.settings(space).autoSave() || !allowed(grant, true) || !grant.channels().contains(channel)) return null;
                // The day key is the ISO yyyy-MM-dd form of the UTC date, matching the key that
                // MemoryStatusService reads.
                repository.recordSkip(space, clock.instant().atZone(ZoneOffset.UTC).toLocalDate().toString(), reason);
                return null;
            });
        } catch (RuntimeException exception) {
            log.info("记忆过滤计数未保存：errorType={}", exception.getClass().getSimpleName());
        }
    }

    @Override public Optional<MemorySourceRegistry.Receipt> capture(MemorySourceRegistry.Source source) {
        // The source's generation is passed to the barrier. An ineligible source returns empty
        // rather than throwing; an occurredAt exactly equal to the grant's effectiveAt or to the
        // current instant is still accepted.
        validate(source); return guarded(source.generation(), () -> {
            String space = space(); MemoryModels.Grant grant = currentGrant(space);
            if (!repository.settings(space).autoSave() || !allowed(grant, true) || !grant.channels().contains(source.channel())
                    || source.occurredAt().isBefore(grant.effectiveAt()) || source.occurredAt().isAfter(clock.instant())) return Optional.empty();
            return repository.capture(space, source, grant);
        });
    }

    @Override public boolean isCurrent(MemorySourceRegistry.Receipt receipt) {
        // The generation check runs before any barrier or transaction, and a stale receipt yields
        // false instead of an exception.
        if (receipt == null || !barrier.isCurrent(receipt.generation())) return false;
        return guarded(receipt.generation(), () -> { String space = space(); MemoryModels.Grant grant = currentGrant(space);
            // A receipt issued under an earlier authorization revision or for another space fails,
            // as does one whose row the repository no longer reports as current.
            return space.equals(receipt.spaceId()) && grant.revision() == receipt.authorizationRevision() && allowed(grant, true)
                    && repository.settings(space).autoSave() && repository.current(receipt, space); });
    }

    @Override public void recordRemoteOperation(MemorySourceRegistry.Receipt receipt, String operationId) {
        // Operation ids are 1 to 128 letters, digits, underscores or hyphens.
        if (receipt == null || operationId == null || !operationId.matches("[a-zA-Z0-9_-]{1,128}")) throw new MemoryRequestException(400, "记忆操作标识无效");
        guarded(receipt.generation(), () -> { String space = space(); MemoryModels.Grant grant = currentGrant(space);
            // These are the same conditions as isCurrent, except that a failure throws 409 instead
            // of returning false.
            if (!space.equals(receipt.spaceId()) || grant.revision() != receipt.authorizationRevision() || !allowed(grant, true)
                    || !repository.settings(space).autoSave() || !repository.current(receipt, space)) throw new MemoryRequestException(409, "记忆来源资格已失效");
            repository.recordRemoteOperation(receipt, operationId); return null; });
    }

    private boolean allowed(MemoryModels.Grant grant, boolean save) {
        // The fingerprint is fetched from the gateway for each comparison, so a recipient change
        // takes effect on the next call.
        return grant.active() && !fingerprint().isEmpty() && grant.fingerprint().equals(fingerprint()) && (save ? grant.save() : grant.recall());
    }

    // An active grant for a different recipient is revoked and both settings switched off.
    private MemoryModels.Grant currentGrant(String space) {
        MemoryModels.Grant grant = repository.grant(space);
        if (grant.active() && !grant.fingerprint().equals(fingerprint())) {
            // The grant is read again after revoking, so callers see the post-revocation state,
            // not the stale active grant.
            repository.revoke(space, grant.revision()); MemoryModels.Settings current = repository.settings(space); repository.settings(space, current.version(), false, false); return repository.grant(space);
        }
        return grant;
    }

    private String fingerprint() { return Objects.requireNonNullElse(remote.recipientFingerprint(), ""); }
    /**
     * Because the environment is part of the key, the same user gets a separate space in each
     * environment.
     */
    private String space() { return repository.space(user.currentUserId(), environment); }

    // Runs the body behind the reset barrier, after reconciling the grant in its own transaction.
    private <T> T guarded(Long generation, Supplier<T> body) {
        // The reconciliation transaction commits on its own, so a revocation it performs persists
        // even if the body throws and rolls back. try-with-resources closes the barrier lease on
        // both paths.
        try (ResetBarrier.Lease ignored = barrier.enter(generation)) { transaction.executeWithoutResult(status -> currentGrant(space())); return transaction.execute(status -> body.get()); }
    }

    private Optional<MemoryModels.AuthorizationResult> replay(String space, String request, String kind, String hash) {
        // No stored command gives empty. A stored command of another kind or with a different
        // payload hash throws 409; otherwise the result is rebuilt from the stored revision and
        // effectiveAt.
        return repository.command(space, request).map(command -> { if (!kind.equals(command.kind()) || !hash.equals(command.payloadHash())) throw new MemoryRequestException(409, "请求 ID 已用于另一项记忆操作");
            return new MemoryModels.AuthorizationResult(command.revision(), command.effectiveAt()); });
    }

    private void validate(MemoryModels.Authorization input) {
        // A valid authorization must be confirmed, allow at least one of save or recall, name a 1
        // to 128 character fingerprint and list at least one channel with no null entries.
        if (input == null || !input.confirmed() || input.expectedRevision() < 0
                || input.recipientFingerprint() == null || !input.recipientFingerprint().matches("[a-zA-Z0-9_-]{1,128}")
                || (!input.allowSave() && !input.allowRecall()) || input.channels() == null || input.channels().isEmpty()
                || input.channels().stream().anyMatch(Objects::isNull)) throw new MemoryRequestException(400, "请确认有效的记忆用途与渠道。");
        requestId(input.requestId());
        // The request id is checked before the version-specific rules.
        if (input.v2()) validateV2(input); else validateV1(input);
    }

    private void validateV1(MemoryModels.Authorization input) {
        // Version 1 needs retention of 1 to 3650 days, and daily write and query limits of 1 to
        // 1000 each.
        if (input.retentionDays() < 1 || input.retentionDays() > 3650 || input.dailyWriteLimit() < 1 || input.dailyWriteLimit() > 1000
                || input.dailyQueryLimit() < 1 || input.dailyQueryLimit() > 1000) throw new MemoryRequestException(400, "请确认有效的保留期限和调用上限。");
    }

    /**
     * Version 2 moves the daily limits into the runtime policy, so both must be 0. ALL_AUTHORIZED
     * recall also needs retention 0, while other modes need 1 to 3650; for example, ALL_AUTHORIZED
     * with 30 days is rejected.
     */
    private void validateV2(MemoryModels.Authorization input) {
        if (!input.continuousProcessing() || !input.acknowledgeSourceImpact())
            throw new MemoryRequestException(400, "请确认持续后台处理及已有来源不能自动沿用。");
        if (input.dailyWriteLimit() != 0 || input.dailyQueryLimit() != 0)
            throw new MemoryRequestException(400, "长期召回授权不包含每日记忆条数上限，请在运行保护中调整。");
        if (input.recallMode() == MemoryModels.RecallMode.ALL_AUTHORIZED) {
            if (input.retentionDays() != 0) throw new MemoryRequestException(400, "长期召回不再按统一保留天数排除来源。");
            return;
        }
        if (input.retentionDays() < 1 || input.retentionDays() > 3650) throw new MemoryRequestException(400, "请填写 1—3650 天的召回时间范围。");
    }

    private void validate(MemorySourceRegistry.Source source) {
        // The source must belong to the current user and have a non-negative generation. Its
        // content hash must be 64 lowercase hex characters, the length of a hex SHA-256 digest.
        if (source == null || !Objects.equals(source.owner(), user.currentUserId()) || source.generation() < 0 || source.channel() == null
                || source.occurredAt() == null || source.contentHash() == null || !source.contentHash().matches("[a-f0-9]{64}")) throw new MemoryRequestException(400, "记忆来源无效");
        // The session, turn and message ids each must be 1 to 128 letters, digits, underscores or
        // hyphens.
        for (String id : new String[]{source.sessionId(), source.turnId(), source.messageId()}) if (id == null || !id.matches("[a-zA-Z0-9_-]{1,128}")) throw new MemoryRequestException(400, "记忆来源标识无效");
    }
    /**
     * Request ids are capped at 80 characters.
     */
    private void requestId(String id) { if (id == null || !id.matches("[a-zA-Z0-9_-]{1,80}")) throw new MemoryRequestException(400, "记忆请求 ID 无效"); }
    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters; a missing
     * algorithm becomes an IllegalStateException.
     */
    private static String hash(String value) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException("系统缺少摘要算法"); } }
}
