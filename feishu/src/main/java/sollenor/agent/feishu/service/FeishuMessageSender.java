/*
 * Declares a port that sends text to a chat under a caller-supplied delivery id and returns an
 * Attempt. The Attempt's Status tells the caller whether the message was sent, can be retried,
 * failed for good, or may have gone out.
 */
package sollenor.agent.feishu.service;

/** 幂等飞书正文发送端口。 */
@FunctionalInterface
public interface FeishuMessageSender {
	/** 返回 retryable 表示尚未改变会话消息前确定失败；unknown 表示可能已经发出。 */
	Attempt send(String chatId, String replyTo, String deliveryId, String text, Format format);

	/** 向用户本人发送通知；默认不支持。 */
	default Attempt sendToOwner(String openId, String deliveryId, String body) {
		// Implementations that don't override this always report a permanent failure.
		return Attempt.failed(Status.FAILED, "unsupported");
	}

	/** 消息格式：状态通知用纯文本，正文用 Markdown。 */
	enum Format {
		TEXT, MARKDOWN
	}

	enum Status {
		SENT, RETRYABLE, FAILED, UNKNOWN
	}

	/** 单次飞书发送尝试的结构化结果。 */
	record Attempt(Status status, String messageId, String code, long retryAfterMillis) {
		/** 兼容无专用限流提示的调用方。 */
		public Attempt(Status status, String messageId, String code) {
			// A zero retry hint leaves the wait to the caller's own backoff.
			this(status, messageId, code, 0);
		}

		/** 构造成功发送结果。 */
		public static Attempt sent(String messageId) {
			return new Attempt(Status.SENT, messageId, "0");
		}

		/** 构造失败或未知结果。 */
		public static Attempt failed(Status status, String code) {
			return new Attempt(status, null, code);
		}
	}
}
