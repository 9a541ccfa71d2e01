/*
 * Sends two kinds of outgoing messages to Feishu chats: reply parts of tasks kept in
 * FeishuTaskStore, and short-lived notices held only in memory. pump runs under the object lock
 * and asks next for work. It hands each item to a two-thread executor and marks its chat as in
 * flight, so each chat has at most one send underway. send records the outcome in the store and
 * frees the chat. A part moves through SENDING to SENT, RETRY_WAIT, FAILED or UNKNOWN, and retry
 * and acknowledge let a user move stalled parts on. close stops new work and waits a bounded time
 * for sends already running.
 */
package sollenor.agent.feishu.service;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

/** 负责飞书回复投递、短暂状态通知、补发与投递状态持久化的单一投递服务。 */
@Slf4j
public final class FeishuDeliveryService implements AutoCloseable {
	/**
	 * Once this many notices are queued, notice drops new ones, even one that would only replace
	 * an entry with the same key.
	 */
	private static final int MAX_NOTICES = 128;
    private final FeishuTaskStore store;
	private final FeishuMessageSender sender;
	private final Clock clock;
	/**
	 * Two virtual-thread workers, which matches the limit of two busy chats that pump keeps.
	 */
	private final ExecutorService io = Executors.newFixedThreadPool(2,
			Thread.ofVirtual().name("feishu-send-", 0).factory());
	/**
	 * Keyed by task id and kind and kept in insertion order, so nextNotice serves older notices
	 * first; guarded by this object's lock.
	 */
	private final Map<String, Notice> notices = new LinkedHashMap<>();
	/**
	 * Chats with a send underway; pump adds an entry and the finally block in send removes it,
	 * both under the lock.
	 */
	private final Set<String> inFlightChats = new HashSet<>();
	/**
	 * Volatile so that worker threads running send see close without taking the lock.
	 */
	private volatile boolean closed;

	/** 创建飞书投递服务。 */
	public FeishuDeliveryService(FeishuTaskStore store, FeishuMessageSender sender, Clock clock) {
        this.store = store;
		this.sender = sender;
		this.clock = clock;
    }

	/** 记录短暂通知，并用过期与合法性回调阻止已丢弃任务重新出站。 */
	public synchronized void notice(FeishuTaskStore.Task task, String kind, String text, boolean urgent,
			BooleanSupplier valid) {
		if (closed || notices.size() >= MAX_NOTICES) {
            return;
        }
        // A later notice of the same kind for the same task replaces the queued one and keeps that
        // entry's place in the order.
        String key = task.id() + ":" + kind;
		// Heartbeat and delivery-error notices get a fresh random delivery id each time, while
		// other kinds reuse a stable id derived from the key, so a repeat carries the same id.
		String id = kind.equals("heartbeat") || kind.equals("delivery-error")
				? UUID.randomUUID().toString()
                : FeishuTaskStore.stableId(key);
		// Each notice lapses 30 seconds after it is queued.
		notices.put(key, new Notice(task.chatId(), task.replyTo(), id, text,
				clock.millis() + 30_000, urgent, valid, task.id(), kind, clock.millis()));
    }

	/** 清除该任务尚未发出的短暂通知。 */
	public synchronized void discardNotices(String taskId) {
		// The colon keeps task id 12 from matching the notices of task 123.
		notices.keySet().removeIf(key -> key.startsWith(taskId + ":"));
    }

    /** 投递健康且每个会话只有一条在途消息。 */
	public synchronized void pump() {
		if (closed || !store.healthy()) {
            return;
        }
		// Each pass claims one item, and the loop stops once two chats are busy or next finds
		// nothing.
		while (inFlightChats.size() < 2) {
			Work work = next();
			if (work == null) return;
			// The chat is marked before submitting, so the next pass through next skips it.
			inFlightChats.add(work.chatId());
			try {
				io.execute(() -> send(work));
			} catch (RejectedExecutionException exception) {
				// If the executor refuses the job, for example after close, the chat is freed, but
				// a part already stored as SENDING stays in that state.
				inFlightChats.remove(work.chatId());
				log.warn("飞书发送执行器已停止，保留待核对投递状态");
				return;
			}
        }
    }

	/**
	 * Picks work in this order: urgent notices, then task parts with 控制反馈-stage tasks first, then
	 * non-urgent notices.
	 */
	private Work next() {
		Work popped = nextNotice(true);
		if (popped != null) return popped;
		Set<String> blockedConversations = new HashSet<>();
		long now = clock.millis();
		// The sort key is false for 控制反馈 tasks, and false orders before true, so those tasks come
		// first. The stable sort keeps snapshot order for the rest.
		for (FeishuTaskStore.Task task : store.snapshot().tasks().stream()
				.sorted(Comparator.comparing(value -> !"控制反馈".equals(value.stage()))).toList()) {
			if (task.parts().isEmpty()) continue;
			boolean priority = "控制反馈".equals(task.stage());
			// Once an ordinary task in a conversation has an unsent part, later ordinary tasks in
			// that conversation wait, so replies go out in task order. 控制反馈 tasks neither check
			// this block nor add to it.
			if (!priority && blockedConversations.contains(task.conversation())) continue;
			for (int i = 0; i < task.parts().size(); i++) {
				FeishuTaskStore.Part part = task.parts().get(i);
				if (part.status() == FeishuTaskStore.Delivery.SENT) continue;
				if (!priority) blockedConversations.add(task.conversation());
				// Parts go strictly in order: if the chat is busy, or a part is in flight, needs
				// manual action or is still waiting for its retry time, the rest of this task
				// waits as well.
				if (inFlightChats.contains(task.chatId())
						|| part.status() == FeishuTaskStore.Delivery.SENDING
						|| part.status() == FeishuTaskStore.Delivery.FAILED
						|| part.status() == FeishuTaskStore.Delivery.UNKNOWN
						|| part.retryAt() > now) break;
				// With a first attempt at 0 and now at 3,000,000 ms (50 minutes), the part is not
				// resent and is stored as UNKNOWN.
				if (part.firstAttemptAt() > 0 && now - part.firstAttemptAt() >= 50 * 60_000L) {
					setPart(task.id(), i, part.toBuilder().status(FeishuTaskStore.Delivery.UNKNOWN)
							.errorCode("dedup_window_expired").build());
					break;
				}
				// SENDING, the incremented attempt count and the first-attempt time are stored
				// before the call. A part left as SENDING is never picked again by next.
				FeishuTaskStore.Part sending = part.toBuilder()
						.status(FeishuTaskStore.Delivery.SENDING).attempts(part.attempts() + 1)
						.firstAttemptAt(part.firstAttemptAt() == 0 ? now : part.firstAttemptAt()).build();
				setPart(task.id(), i, sending);
				return new Work(task.chatId(), task.replyTo(), sending.id(), sending.text(), task.id(), i, null);
            }
        }
		return nextNotice(false);
    }

	private Work nextNotice(boolean urgent) {
        for (Iterator<Notice> iterator = notices.values().iterator(); iterator.hasNext();) {
            Notice notice = iterator.next();
			// Expired or no-longer-valid notices of either urgency are removed during the scan.
			if (notice.expiresAt() <= clock.millis() || !notice.valid().getAsBoolean()) {
                iterator.remove();
                continue;
            }
			// A notice whose chat is busy stays queued for a later pump.
			if (notice.urgent() == urgent && !inFlightChats.contains(notice.chatId())) {
                iterator.remove();
				return new Work(notice.chatId(), notice.replyTo(), notice.id(), notice.text(), null, -1, notice);
            }
        }
        return null;
    }

	private void send(Work work) {
        try {
			// These checks are repeated on the worker because state can change while the job waits
			// in the queue.
			if (closed || !store.healthy()) return;
			if (work.notice() != null && (work.notice().expiresAt() <= clock.millis()
					|| !work.notice().valid().getAsBoolean())) return;
			long startedAt = System.nanoTime();
			FeishuMessageSender.Attempt attempt = sender.send(work.chatId(), work.replyTo(),
					work.id(), work.text(), work.notice() != null ? FeishuMessageSender.Format.TEXT
							: FeishuMessageSender.Format.MARKDOWN);
			long costMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt);
			// A notice's outcome is only logged, and a notice is never retried.
			if (work.taskId() == null) {
				log.info("飞书状态投递：taskId={}, kind={}, status={}, queueMs={}, costMs={}",
						work.notice().taskId(), work.notice().kind(), attempt.status(),
						Math.max(0, clock.millis() - work.notice().queuedAt()), costMillis);
				if (attempt.status() != FeishuMessageSender.Status.SENT) {
					log.warn("飞书短暂状态通知未送达：status={}, code={}", attempt.status(),
							attempt.code());
				}
				return;
			}
			// 调用期间可能发生删除、编辑、停用或恢复，必须按新快照决定如何落地。
			FeishuTaskStore.Task currentTask = store.task(work.taskId());
			// Parts replaced during the call are not this send's: they keep their state and are sent
			// in their turn.
			if (work.partIndex() >= currentTask.parts().size()
					|| !currentTask.parts().get(work.partIndex()).id().equals(work.id())) return;
			FeishuTaskStore.Part part = currentTask.parts().get(work.partIndex());
			FeishuTaskStore.Part updated = switch (attempt.status()) {
                case SENT -> part.toBuilder().status(FeishuTaskStore.Delivery.SENT)
                        .messageId(attempt.messageId()).errorCode(null).build();
                // attempts already counts this try. With no server hint the wait is 3^(attempts-1)
                // seconds, which gives 1 s, 3 s and 9 s after tries one to three. The fourth
                // retryable result ends as FAILED, and a larger retryAfterMillis overrides the
                // computed wait.
                case RETRYABLE -> part.toBuilder().status(part.attempts() >= 4
                        ? FeishuTaskStore.Delivery.FAILED : FeishuTaskStore.Delivery.RETRY_WAIT)
                    .retryAt(clock.millis() + Math.max(attempt.retryAfterMillis(),
                        (long) Math.pow(3, part.attempts() - 1) * 1000L))
                        .errorCode(attempt.code()).build();
                case FAILED -> part.toBuilder().status(FeishuTaskStore.Delivery.FAILED)
                        .errorCode(attempt.code()).build();
                // UNKNOWN and any other status are treated as possibly sent, so the part is not
                // retried automatically.
                default -> part.toBuilder().status(FeishuTaskStore.Delivery.UNKNOWN)
                        .errorCode(attempt.code()).build();
            };
			setPart(currentTask.id(), work.partIndex(), updated);
			log.info("飞书正文投递：taskId={}, part={}, status={}, attempt={}, costMs={}",
					currentTask.id(), work.partIndex() + 1, updated.status(), updated.attempts(), costMillis);
			// Both states stall the task until retry or acknowledge is called, so the user gets an
			// urgent notice that names the command and the task id.
			if (updated.status() == FeishuTaskStore.Delivery.UNKNOWN
					|| updated.status() == FeishuTaskStore.Delivery.FAILED) {
				log.warn("飞书最终回复投递暂停：taskId={}, part={}, status={}, code={}",
						currentTask.id(), work.partIndex(), updated.status(), updated.errorCode());
				String message = updated.status() == FeishuTaskStore.Delivery.UNKNOWN
						? "回复发送状态不确定，已保留完整结果。补发可能重复；如确认补发，请发送 /resend " + currentTask.id()
						: "回复发送失败，已保留完整结果。修复权限或网络后，可发送 /retry " + currentTask.id();
				// This runs on the worker thread; notice takes the lock itself, and this notice
				// stays valid until it expires.
				notice(currentTask, "delivery-error", message, true, () -> true);
            }
		} catch (RuntimeException exception) {
			// Only the exception type is logged.
			log.error("飞书投递处理失败：errorType={}", exception.getClass().getSimpleName());
        } finally {
			// The chat is always freed, even after an early return or an error; otherwise no later
			// pump would pick that chat again.
			synchronized (this) {
				inFlightChats.remove(work.chatId());
			}
        }
    }

	/**
	 * Replaces one part by index inside store.update, working on a copied list rather than the
	 * task's own list.
	 */
	private void setPart(String taskId, int index, FeishuTaskStore.Part part) {
        store.update(taskId, task -> {
            List<FeishuTaskStore.Part> parts = new ArrayList<>(task.parts());
            parts.set(index, part);
			return task.toBuilder().parts(parts).build();
        });
    }

	/** 将失败（以及人工确认时的不确定）分段重新放入投递窗口。 */
	public void retry(String taskId, boolean allowUnknown) {
		log.info("飞书人工补发：taskId={}, allowUnknown={}", taskId, allowUnknown);
		store.update(taskId, task -> {
			// A fresh random id means a send still running for the old id fails the id check in
			// send, so it leaves the reset part alone.
			List<FeishuTaskStore.Part> parts = task.parts().stream().map(part -> (part.status()
					== FeishuTaskStore.Delivery.FAILED || (allowUnknown
					&& part.status() == FeishuTaskStore.Delivery.UNKNOWN)) ? part.toBuilder()
					.id(UUID.randomUUID().toString())
					.status(FeishuTaskStore.Delivery.PENDING).attempts(0).firstAttemptAt(0)
					.retryAt(0).errorCode(null).build() : part).toList();
			return task.toBuilder().parts(parts).build();
		});
    }

	/** 人工确认原分段已送达，避免用户选择不补发时继续重试。 */
	public void acknowledge(String taskId) {
		log.info("飞书人工确认已送达：taskId={}", taskId);
		// Both UNKNOWN and FAILED parts become SENT, which unblocks the task and its conversation
		// in next.
		store.update(taskId, task -> task.toBuilder().parts(task.parts().stream()
				.map(part -> (part.status() == FeishuTaskStore.Delivery.UNKNOWN
						|| part.status() == FeishuTaskStore.Delivery.FAILED)
						? part.toBuilder().status(FeishuTaskStore.Delivery.SENT)
						.errorCode("user_acknowledged").build() : part).toList()).build());
    }

	/** 立即停止接收新发送；已经开始的发送最多给予 20 秒完成期。 */
    @Override
	public void close() {
		// This is set first so that notice, pump and queued sends stop taking work.
		closed = true;
		synchronized (this) {
			notices.clear();
		}
		io.shutdown();
		try {
			// Running sends get up to 20 seconds to finish before the workers are interrupted.
			if (!io.awaitTermination(20, TimeUnit.SECONDS)) io.shutdownNow();
        } catch (InterruptedException exception) {
			// If the wait itself is interrupted, the executor is forced down and the interrupt
			// flag is restored for the caller.
			io.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

	/** 返回投递执行器是否已经自然或强制结束。 */
	public boolean terminated() {
		return io.isTerminated();
	}
	/**
	 * queuedAt is the enqueue time used for the queueMs log figure.
	 */
	private record Notice(String chatId, String replyTo, String id, String text, long expiresAt,
			boolean urgent, BooleanSupplier valid, String taskId, String kind, long queuedAt) {
    }

	/**
	 * A notice has taskId null and partIndex -1; a task part has notice null.
	 */
	private record Work(String chatId, String replyTo, String id, String text, String taskId,
			int partIndex, Notice notice) {
    }
}
