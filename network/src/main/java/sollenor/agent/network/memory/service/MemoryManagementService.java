/*
 * Exposes memory source documents for paging, detail view, correction and deletion, and drives
 * remote deletion checks for recorded operations. Each public method checks its input, then does
 * its work inside guarded, which holds a reset barrier lease, and reads the space id from memory
 * settings. Corrections and deletions go through mutate, which fingerprints the request and, in
 * one transaction, either replays an earlier operation with the same request id or records a new
 * one. retry takes a per-source lock from MemoryService, asks the remote gateway to delete and
 * verify, and stores the outcome through update.
 */
package sollenor.agent.network.memory.service;

import sollenor.agent.agents.memory.MemorySourcePolicy;
import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.network.memory.client.MemoryRemoteGateway;
import sollenor.agent.network.memory.dto.MemoryDtos;
import sollenor.agent.network.memory.repository.MemoryManagementRepository;
import sollenor.agent.network.memory.repository.MemorySyncRepository;

import java.time.Clock;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service // 记忆管理服务：通过事务边界、来源版本、请求指纹和删除核对保持本地记录与远端状态一致
public class MemoryManagementService {
	private final MemoryService memory;
	private final MemoryManagementRepository repository;
	private final MemorySyncRepository sources;
	/**
	 * Turns a stored source record into content; the detail view only exposes the user side of it.
	 */
	private final MemorySourceVerifier verifier;
	private final MemoryRemoteGateway remote;
	private final ResetBarrier barrier;
	/**
	 * Built from the injected manager so that mutate and update run their reads and writes in a
	 * single transaction.
	 */
	private final TransactionTemplate transaction;
	/**
	 * Supplies the timestamp written for new operations and for status changes.
	 */
	private final Clock clock;
	public MemoryManagementService(MemoryService memory, MemoryManagementRepository repository, MemorySyncRepository sources, MemorySourceVerifier verifier, MemoryRemoteGateway remote, ResetBarrier barrier, PlatformTransactionManager manager, Clock automationClock) {
		this.memory = memory;
		this.repository = repository;
		this.sources = sources;
		this.verifier = verifier;
		this.remote = remote;
		this.barrier = barrier;
		transaction = new TransactionTemplate(manager); // 建立事务边界
		this.clock = automationClock;
	}
	/**
	 * The cursor must be 1 to 18 digits, which keeps Long.parseLong within range.
	 */
	public MemoryDtos.DocumentPage documents(String cursor, int limit) {
		if (cursor == null || !cursor.matches("[0-9]{1,18}") || limit < 1 || limit > 50) throw new MemoryRequestException(400, "来源游标或每页数量无效（1—50）"); // 校验游标和每页数量
		// With limit 20 the query asks for 21 rows; if 21 come back, the next cursor is the 20th
		// row's cursor, otherwise it is null. getLast is only reached when rows exceed limit, so
		// the page is never empty there.
		return guarded(() -> { var rows = repository.documents(space(), Long.parseLong(cursor), limit + 1); var page = rows.stream().limit(limit).toList(); return new MemoryDtos.DocumentPage(page.stream().map(this::response).toList(), rows.size() > limit ? Long.toString(page.getLast().cursor()) : null); }); // 多取一行判断是否还有下一页
	}
	/**
	 * The source is AVAILABLE only when a management record exists and the verifier returns a
	 * value; the correction state is LOCAL_ONLY whenever a correction is stored.
	 */
	public MemoryDtos.DocumentDetail document(String id) { identifier(id); return guarded(() -> { String space = space(); var document = repository.document(space, id); var source = sources.sourceForManagement(space, id).map(verifier::read).orElse(null); return new MemoryDtos.DocumentDetail(response(document), source == null ? "UNAVAILABLE" : "AVAILABLE", source == null ? null : source.user().content(), document.correction(), document.correction() == null ? "NONE" : "LOCAL_ONLY"); }); } // 详情只包含用户一侧原文
	/**
	 * A null or ineligible correction is rejected with 400 before any identifier or version check
	 * runs.
	 */
	public MemoryDtos.OperationResponse correct(String id, MemoryDtos.Correct input) { if (input.correctedText() == null || !MemorySourcePolicy.eligibleText(input.correctedText())) throw new MemoryRequestException(400, "纠正须为 1—4000 字符的普通文本，请勿填写代码、密钥或敏感内容");
		return mutate(id, input.expectedVersion(), input.confirmed(), input.requestId(), "CORRECT", input.correctedText()); } // 校验纠正文本后交由统一变更流程
	/**
	 * Uses the same flow as correct, with kind DELETE and no correction text.
	 */
	public MemoryDtos.OperationResponse delete(String id, MemoryDtos.DeleteDocument input) { return mutate(id, input.expectedVersion(), input.confirmed(), input.requestId(), "DELETE", ""); }
	/**
	 * The version must be zero or more, the action confirmed, and the request id 1 to 80 letters,
	 * digits, underscores or hyphens.
	 */
	private MemoryDtos.OperationResponse mutate(String id, long version, boolean confirmed, String request, String kind, String text) { identifier(id); if (version < 0 || !confirmed || request == null || !request.matches("[a-zA-Z0-9_-]{1,80}")) throw new MemoryRequestException(400, "请确认操作、来源版本和有效请求标识");
		// The fingerprint joins id, version, kind and text with newlines. If the same request id
		// comes back with a different version or text, the fingerprints differ and the call fails
		// with 409. The lookup and the insert share a transaction.
		String hash = MemorySourcePolicy.hash(id + "\n" + version + "\n" + kind + "\n" + text); return guarded(() -> { String space = space(); return transaction.execute(status -> { var existing = repository.command(space, request); if (existing.isPresent()) { if (!existing.get().hash().equals(hash)) throw new MemoryRequestException(409, "请求 ID 已用于另一项来源操作"); return response(space, existing.get()); } repository.document(space, id); return response(space, repository.mutate(space, id, version, kind, text, request, hash, clock.instant())); }); }); } // 同一请求标识只执行一次：重放返回原操作，指纹不符则拒绝
	public MemoryDtos.OperationResponse operation(String id) { identifier(id); return guarded(() -> { String space = space(); return response(space, repository.operation(space, id)); }); }
	/**
	 * A SUCCEEDED operation is returned unchanged. If this thread already holds the source lock,
	 * or another thread holds it, the state becomes WAITING_REMOTE and the remote is not
	 * contacted.
	 */
	public MemoryDtos.OperationResponse retry(String id) { identifier(id); return guarded(() -> { String space = space(); var operation = repository.operation(space, id); if (operation.state().equals("SUCCEEDED")) return response(space, operation); var lock = memory.sourceOperationLock(operation.sourceId()); if (lock.isHeldByCurrentThread() || !lock.tryLock()) return update(space, operation, "WAITING_REMOTE");
		// The lock is acquired before this try, so unlock in finally only runs for a held lock. No
		// stored target means SUCCEEDED. A recipient fingerprint mismatch means UNKNOWN without
		// calling delete. A thrown exception is logged by class name only and also gives UNKNOWN.
		try { var target = repository.target(space, operation.sourceId()); if (target.isEmpty()) return update(space, operation, "SUCCEEDED"); if (!target.get().recipientFingerprint().equals(remote.recipientFingerprint())) return update(space, operation, "UNKNOWN"); String state; try { state = switch (remote.deleteAndVerify(target.get())) { case null -> "UNKNOWN"; case VERIFIED -> "SUCCEEDED"; case FAILED -> "FAILED"; case UNKNOWN -> "UNKNOWN"; }; } catch (RuntimeException exception) { log.warn("记忆删除核对结果未知：errorType={}", exception.getClass().getSimpleName()); state = "UNKNOWN"; } return update(space, operation, state); } finally { lock.unlock(); } }); } // 按来源加锁串行化远端删除；锁被占用时标记为等待远端
	private MemoryDtos.OperationResponse update(String space, MemoryManagementRepository.Operation operation, String state) { return transaction.execute(status -> { repository.status(space, operation, state, clock.instant()); return response(space, repository.operation(space, operation.id())); }); } // 在事务中写入状态并返回最新操作
	private String space() { return memory.settings().spaceId(); } // 读取当前记忆Space
	private <T> T guarded(Supplier<T> work) { try (var ignored = barrier.enter()) { return work.get(); } } // 持有重置屏障租约，避免与数据清空交错
	private void identifier(String id) { if (id == null || !id.matches("[a-zA-Z0-9_-]{1,128}")) throw new MemoryRequestException(400, "来源或任务标识无效"); } // 校验来源或任务标识格式
	/**
	 * Reports only whether a correction exists, not its text.
	 */
	private MemoryDtos.DocumentResponse response(MemoryManagementRepository.Document document) { return new MemoryDtos.DocumentResponse(document.id(), document.version(), document.occurredAt(), document.channel(), document.state(), document.syncState(), document.deletionState(), document.correction() != null, document.operationId(), progress(document.cleanup())); }
	/**
	 * The retryable flag is true for every state except SUCCEEDED.
	 */
	private MemoryDtos.OperationResponse response(String space, MemoryManagementRepository.Operation operation) { var cleanup = repository.document(space, operation.sourceId()).cleanup(); return new MemoryDtos.OperationResponse(operation.id(), operation.sourceId(), operation.kind(), operation.version(), operation.state(), operation.updatedAt(), !operation.state().equals("SUCCEEDED"), progress(cleanup)); } // 附带来源文档的清理进度
	/**
	 * A document without a cleanup snapshot yields null progress.
	 */
	private MemoryDtos.CleanupProgress progress(MemoryManagementRepository.CleanupSnapshot snapshot) { return snapshot == null ? null : new MemoryDtos.CleanupProgress(snapshot.documentDeleted(), snapshot.factsChecked(), snapshot.knownChildren(), snapshot.deletedChildren(), snapshot.parentDeleted()); }
}
