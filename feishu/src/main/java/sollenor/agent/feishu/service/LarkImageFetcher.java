/*
 * Downloads the image attached to a received message, by message id and image key, through the SDK
 * client. It returns the raw bytes, or throws IllegalStateException for a failed call, an
 * unsuccessful answer, missing data, or data over AgentImages.MAX_BYTES.
 */
package sollenor.agent.feishu.service;

import sollenor.agent.agents.agent.AgentImages;

import com.lark.oapi.Client;
import com.lark.oapi.service.im.v1.model.GetMessageResourceReq;
import com.lark.oapi.service.im.v1.model.GetMessageResourceResp;

/** Reads the image of a received message through the Feishu message-resource API. */
public final class LarkImageFetcher implements FeishuImageFetcher {
    private final Client client;

    public LarkImageFetcher(Client client) {
        this.client = client;
    }

    @Override
    public byte[] fetch(String messageId, String imageKey) {
        GetMessageResourceResp response;
        try {
            // Any exception from the SDK call is wrapped, with the original kept as the cause.
            response = client.im().messageResource().get(GetMessageResourceReq.newBuilder()
                    .messageId(messageId).fileKey(imageKey).type("image").build());
        } catch (Exception exception) {
            throw new IllegalStateException("图片资源请求失败", exception);
        }
        if (response == null || !response.success() || response.getData() == null) {
            // The code is appended only when there is a response; a null response leaves it empty.
            throw new IllegalStateException("图片资源读取失败：code=" + (response == null ? "" : response.getCode()));
        }
        if (response.getData().size() > AgentImages.MAX_BYTES) {
            throw new IllegalStateException("图片超过 10 MiB");
        }
        return response.getData().toByteArray();
    }
}
