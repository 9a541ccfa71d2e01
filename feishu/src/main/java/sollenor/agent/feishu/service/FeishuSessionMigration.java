/*
 * Runs once after construction and gathers every session id that any Feishu ledger refers to,
 * through its bindings values or its tasks' sessionId. It then hands the whole set to the session
 * catalog for migration. The work runs inside a reset barrier lease and is skipped while the
 * barrier is blocked. Any I/O or parse failure, including a symlinked path, an oversized or
 * malformed ledger, becomes an IllegalStateException, which fails bean creation.
 */
package sollenor.agent.feishu.service;

import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.storage.AgentStorageProperties;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** 启动时收集飞书账本引用的会话并迁移。 */
@Component
@RequiredArgsConstructor
public class FeishuSessionMigration {

	private final AgentStorageProperties storage;

	private final SessionCatalogService sessions;

	private final ResetBarrier barrier;

	@PostConstruct
	public void migrate() {
		// While a reset holds the barrier, nothing is read or migrated.
		if (barrier.blocked())
			return;
		try (ResetBarrier.Lease ignored = barrier.enter()) {
			Path root = storage.getFeishuDirectory();
			// Without a Feishu directory the catalog is not called at all.
			if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS))
				return;
			if (Files.isSymbolicLink(root))
				throw new IOException("unsafe channel directory");
			Set<String> ids = new HashSet<>();
			ObjectMapper mapper = new ObjectMapper()
					.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
			try (Stream<Path> namespaces = Files.list(root)) {
				for (Path namespace : namespaces.toList()) {
					// This is checked before the directory test, so a symlinked entry fails the
					// migration instead of being skipped.
					if (Files.isSymbolicLink(namespace))
						throw new IOException("unsafe namespace");
					if (!Files.isDirectory(namespace, LinkOption.NOFOLLOW_LINKS))
						continue;
					Path state = namespace.resolve("state.json");
					if (!Files.exists(state, LinkOption.NOFOLLOW_LINKS)) continue;
					// Ledgers larger than 64 MiB are refused.
					if (Files.isSymbolicLink(state) || Files.size(state) > 64L * 1024 * 1024)
						throw new IOException("unsafe channel ledger");
					SessionPointers stored = mapper.readValue(state.toFile(), SessionPointers.class);
					// Only version 1 is accepted, and both bindings and tasks must be present.
					if (stored == null || stored.version() != 1 || stored.bindings() == null
							|| stored.tasks() == null)
						throw new IOException("invalid channel ledger");
					// The set merges duplicate ids across bindings, tasks and namespaces, and it
					// skips null task entries and null session ids.
					ids.addAll(stored.bindings().values());
					for (TaskPointer task : stored.tasks()) {
						if (task != null && task.sessionId() != null)
							ids.add(task.sessionId());
					}
				}
			}
			// This is called even when no ledger was found, in which case the set is empty.
			sessions.migrateFeishuSessions(ids);
		} catch (IOException exception) {
			// JSON parse errors are IOExceptions as well, so they end up here too.
			throw new IllegalStateException("飞书会话隔离迁移失败，请检查渠道账本或从备份恢复");
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private record SessionPointers(int version, Map<String, String> bindings,
			List<TaskPointer> tasks) {}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private record TaskPointer(String sessionId) {}
}
