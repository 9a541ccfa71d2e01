/*
 * Sends a chat message through the Lark IM client, either as a reply to an existing message or as
 * a new message addressed by chat id or open id, and turns the outcome into an Attempt.
 * sendInternal builds the JSON payload, chooses reply or create, and passes the response with its
 * message id to classify, which sorts it into sent, retryable, failed or unknown. Retryable
 * outcomes carry a delay in milliseconds that retryAfter reads from the Retry-After header. Any
 * exception thrown while building or sending becomes an UNKNOWN failure named by the exception's
 * simple class name.
 */
package sollenor.agent.feishu.service;

import com.lark.oapi.Client;
import com.lark.oapi.core.response.BaseResponse;
import com.lark.oapi.core.utils.Jsons;
import com.lark.oapi.service.im.v1.model.CreateMessageReq;
import com.lark.oapi.service.im.v1.model.CreateMessageReqBody;
import com.lark.oapi.service.im.v1.model.CreateMessageResp;
import com.lark.oapi.service.im.v1.model.CreateMessageRespBody;
import com.lark.oapi.service.im.v1.model.ReplyMessageReq;
import com.lark.oapi.service.im.v1.model.ReplyMessageReqBody;
import com.lark.oapi.service.im.v1.model.ReplyMessageResp;
import com.lark.oapi.service.im.v1.model.ReplyMessageRespBody;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

public final class LarkMessageSender implements FeishuMessageSender {
    private final Client client;

    public LarkMessageSender(Client client) {
        this.client = client;
    }

    @Override
    public Attempt send(String chatId, String replyToMessageId, String uuid, String text, Format format) {
        return sendInternal(chatId, replyToMessageId, uuid, text, format, "chat_id");
    }

    @Override
    public Attempt sendToOwner(String openId, String uuid, String text) {
        // Owner messages never reply, are always plain text, and are addressed by open id rather
        // than chat id.
        return sendInternal(openId, null, uuid, text, Format.TEXT, "open_id");
    }

    private Attempt sendInternal(String receiveId, String replyToMessageId, String uuid, String text, Format format, String receiveIdType) {
        try {
            boolean markdown = format == Format.MARKDOWN;
            String msgType = markdown ? "interactive" : "text";
            // Markdown is sent as an interactive card from markdownCard, plain text as a JSON
            // object with a single text key; the uuid goes on both reply and create requests.
            String content = Jsons.DEFAULT.toJson(markdown ? markdownCard(text) : Map.of("text", text));
            // A non-blank reply id wins, and then receiveId and receiveIdType are not used at all.
            if (replyToMessageId != null && !replyToMessageId.isBlank()) {
                ReplyMessageResp response = client.im().message().reply(ReplyMessageReq.newBuilder()
                        .messageId(replyToMessageId)
                        .replyMessageReqBody(ReplyMessageReqBody.newBuilder().msgType(msgType).content(content).uuid(uuid).build())
                        .build());
                return classify(response, response != null && response.getData() != null ? response.getData().getMessageId() : null);
            }
            CreateMessageResp response = client.im().message().create(CreateMessageReq.newBuilder()
                    .receiveIdType(receiveIdType)
                    .createMessageReqBody(CreateMessageReqBody.newBuilder().receiveId(receiveId).msgType(msgType).content(content).uuid(uuid).build())
                    .build());
            return classify(response, response != null && response.getData() != null ? response.getData().getMessageId() : null);
        } catch (Exception exception) {
            return Attempt.failed(Status.UNKNOWN, exception.getClass().getSimpleName());
        }
    }

    /**
     * Builds a schema 2.0 card whose body holds exactly one markdown element carrying the text,
     * with update_multi set to true.
     */
    static Map<String, Object> markdownCard(String markdown) {
        return Map.of("schema", "2.0", "config", Map.of("update_multi", true),
                "body", Map.of("elements", List.of(Map.of("tag", "markdown", "content", markdown))));
    }

    private Attempt classify(BaseResponse<?> response, String id) {
        if (response == null) return Attempt.failed(Status.UNKNOWN, "empty_response");
        // A missing raw response counts as status 0, so it can match neither the 5xx check nor the
        // 429 check.
        int transport = response.getRawResponse() == null ? 0 : response.getRawResponse().getStatusCode();
        // Checked before success(), so a 5xx status is UNKNOWN even if the body reports success.
        if (transport >= 500) return Attempt.failed(Status.UNKNOWN, "http_" + transport);
        // A success with a null or blank message id is still UNKNOWN rather than sent.
        if (response.success()) return id == null || id.isBlank()
                ? Attempt.failed(Status.UNKNOWN, "missing_message_id") : Attempt.sent(id);
        int code = response.getCode();
        // Only these two codes or HTTP 429 are retryable; any other failure is FAILED with the
        // numeric code as its reason.
        if (code == 99991400 || code == 99991401 || transport == 429) {
            return new Attempt(Status.RETRYABLE, null, Integer.toString(code), retryAfter(response));
        }
        return Attempt.failed(Status.FAILED, Integer.toString(code));
    }

    private long retryAfter(BaseResponse<?> response) {
        if (response.getRawResponse() == null || response.getRawResponse().getHeaders() == null) return 0L;
        // Header names match case-insensitively, and the first value across all matching entries
        // is used; no header gives 0.
        return response.getRawResponse().getHeaders().entrySet().stream()
                .filter(entry -> "Retry-After".equalsIgnoreCase(entry.getKey()))
                .flatMap(entry -> entry.getValue().stream()).findFirst().map(value -> {
                    try {
                        // A seconds value is clamped to 0..3600 and converted, so "120" gives
                        // 120000 ms and "-5" gives 0.
                        return Math.min(3_600L, Math.max(0L, Long.parseLong(value))) * 1_000L;
                    } catch (NumberFormatException ignored) {
                        try {
                            // An RFC 1123 date gives the milliseconds until that instant, clamped
                            // to 0..one hour; an unparsable value gives 0.
                            long at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                            return Math.min(3_600_000L, Math.max(0L, at - System.currentTimeMillis()));
                        } catch (DateTimeParseException ignoredToo) {
                            return 0L;
                        }
                    }
                }).orElse(0L);
    }
}
