package sollenor.agent.feishu.service;

/** 读取飞书消息图片资源。 */
@FunctionalInterface
public interface FeishuImageFetcher {
	/** 返回图片字节。 */
	byte[] fetch(String messageId, String imageKey);
}
