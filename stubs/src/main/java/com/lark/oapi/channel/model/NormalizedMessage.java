// Stand-in (stubs): part of the small com.lark.oapi.channel library that oapi-sdk 2.5.3 lacks; see LarkChannel.
package com.lark.oapi.channel.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.List;

/**
 * A received message in plain form: the content is the text of a text message, "[image]" for an
 * image (its key is in the resources), else the raw content; the sender is the open_id.
 */
public class NormalizedMessage {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String messageId;
    private final String chatId;
    private final String chatType;
    private final String threadId;
    private final String senderId;
    private final long createTime;
    private final String rawContentType;
    private final String content;
    private final List<ResourceDescriptor> resources;

    private NormalizedMessage(String messageId, String chatId, String chatType, String threadId, String senderId,
                              long createTime, String rawContentType, String content, List<ResourceDescriptor> resources) {
        this.messageId = messageId;
        this.chatId = chatId;
        this.chatType = chatType;
        this.threadId = threadId;
        this.senderId = senderId;
        this.createTime = createTime;
        this.rawContentType = rawContentType;
        this.content = content;
        this.resources = resources;
    }

    /** Reads one im.message.receive_v1 event body ({@code sender}, {@code message}). */
    public static NormalizedMessage fromEvent(JsonNode event) {
        JsonNode message = event.path("message");
        String type = message.path("message_type").asText();
        String raw = message.path("content").asText("");
        JsonNode body;
        try {
            body = JSON.readTree(raw.isEmpty() ? "{}" : raw);
        } catch (Exception e) {
            body = JSON.createObjectNode();
        }
        List<ResourceDescriptor> resources = new ArrayList<>();
        String content = raw;
        if ("text".equals(type)) {
            content = body.path("text").asText("");
        } else if ("image".equals(type)) {
            content = "[image]";
            if (body.hasNonNull("image_key")) {
                resources.add(new ResourceDescriptor("image", body.get("image_key").asText()));
            }
        }
        return new NormalizedMessage(message.path("message_id").asText(null), message.path("chat_id").asText(null),
                message.path("chat_type").asText(null), message.path("thread_id").asText(null),
                event.path("sender").path("sender_id").path("open_id").asText(null),
                message.path("create_time").asLong(0), type, content, List.copyOf(resources));
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getChatType() {
        return chatType;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getSenderId() {
        return senderId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getRawContentType() {
        return rawContentType;
    }

    public String getContent() {
        return content;
    }

    public List<ResourceDescriptor> getResources() {
        return resources;
    }
}
