/*
 * Ties the Feishu channel into the reset flow. stop and resume stop and restart the channel
 * lifecycle, preflight checks the ledger directories without changing them, and clean resets
 * personal state in each ledger. Both preflight and clean go through namespaces, so clean repeats
 * every check before it opens a store.
 */
package sollenor.agent.feishu.service;

import sollenor.agent.agents.reset.ResetFiles;
import sollenor.agent.agents.reset.ResetParticipant;
import sollenor.agent.agents.reset.ResetScopeException;
import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.feishu.config.FeishuConfigData;
import sollenor.agent.feishu.config.FeishuProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** 飞书渠道重置参与者。 */
@Component
@RequiredArgsConstructor
public class FeishuResetParticipant implements ResetParticipant {

	private final AgentStorageProperties storage;

	private final FeishuProperties properties;

	private final FeishuChannelLifecycle lifecycle;

	public String id() {
		return "feishu";
	}

	public void resume() {
		lifecycle.start();
	}

	public void stop(String owner) {
		lifecycle.stop();
	}

	public void preflight(String owner) throws IOException {
		namespaces(owner);
	}

	public void clean(String owner) throws IOException {
		for (Path namespace : namespaces(owner)) {
			// Each ledger is opened as a store just long enough to reset it and is closed before
			// the next one.
			try (FeishuTaskStore store = new FeishuTaskStore(namespace)) {
				store.resetPersonalState();
			}
		}
	}

	private List<Path> namespaces(String owner) throws IOException {
		Path root = storage.getFeishuDirectory();
		// The Feishu directory must pass the safety check against the storage root before it is
		// read.
		ResetFiles.requireSafe(storage.getRootDirectory(), root);
		// With no directory there is nothing to reset, so clean does nothing.
		if (!Files.exists(root)) return List.of();
		FeishuConfigData config = properties.load();
		// Only one namespace name is accepted: the stable id of the configured app id and the
		// owner joined by a colon. Any other directory aborts the whole reset before anything is
		// deleted.
		String expectedOwner = FeishuTaskStore.stableId(config.appId() + ":" + owner);
		try (Stream<Path> stream = Files.list(root)) {
			List<Path> namespaces = stream.toList();
			for (Path namespace : namespaces) {
				ResetFiles.requireSafe(storage.getRootDirectory(), namespace);
				if (!namespace.getFileName().toString().equals(expectedOwner))
					throw new ResetScopeException(
							"存在无法确认归属的旧飞书应用账本，请先确认渠道归属后重试；未删除该账本。");
				try (Stream<Path> children = Files.list(namespace)) {
					// A namespace may hold only state.json, state.json.tmp and channel.lock, and
					// any other entry aborts the reset.
					if (children.anyMatch(path -> !Set.of("state.json", "state.json.tmp",
							"channel.lock").contains(path.getFileName().toString())))
						throw new ResetScopeException("飞书账本目录存在未归类副本，请先分类后重试；未删除该副本。");
				}
				// Every path below the namespace is also checked against the storage root.
				try (Stream<Path> stateFiles = Files.walk(namespace)) {
					for (Path file : stateFiles.toList())
						ResetFiles.requireSafe(storage.getRootDirectory(), file);
				}
			}
			return namespaces;
		}
	}
}
