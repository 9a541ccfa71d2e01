/*
 * Serializes the request's material to JSON, stops when its token count exceeds the input budget,
 * then asks the connection named by the request for one non-streamed reply held to a strict JSON
 * schema built from the request's ids. The reply's text blocks are joined, think sections dropped,
 * and the span from the first { to the last } is parsed into a ReviewDraft. Each failure leaves as
 * a ReviewGenerationException whose kind is INVALID, TIMEOUT, CANCELLED or UNAVAILABLE.
 */
package sollenor.agent.agents.review;

import sollenor.agent.agents.config.LocalConfigService;
import sollenor.agent.agents.config.LocalConfigService.ProviderConfigData;
import sollenor.agent.agents.model.ModelFactory;
import sollenor.agent.agents.model.ModelHolder;
import sollenor.agent.agents.model.ModelSelector;
import sollenor.agent.agents.review.ReviewGenerator.ReviewGenerationException.Kind;
import sollenor.agent.agents.usage.TokenCounter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.agentscope.core.formatter.JsonSchema;
import io.agentscope.core.formatter.ResponseFormat;
import io.agentscope.core.message.SystemMessage;
import io.agentscope.core.message.TextBlock;
import io.agentscope.core.message.UserMessage;
import io.agentscope.core.model.ChatResponse;
import io.agentscope.core.model.GenerateOptions;
import io.agentscope.core.model.Model;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.Exceptions;

/**
 * Generates a review with the model connection the request names, asking for JSON of the draft's
 * shape whose evidence ids, goals, methods and earlier actions are limited to the request's own.
 */
@Component
@RequiredArgsConstructor
public class ModelReviewGenerator implements ReviewGenerator {
    /**
     * The prompt's rule that every item cites existing evidence ids is also enforced by the enum
     * of citable ids in the schema.
     */
    private static final String SYSTEM_PROMPT = "你是用户授权的复盘教练。只依据请求中的证据 evidence 与原文材料 narratives "
            + "写观察、小步建议和跟进；每一条都必须在 evidenceIds 中引用请求里已有的编号，不编造数据，不把往期内容说成本期。"
            + "建议一次只改一个变量，可选用 methods 中的方法卡并关联 goals 中的目标；只输出符合给定结构的 JSON 对象。";

    private final LocalConfigService config;
    private final TokenCounter counter;
    private final ObjectMapper mapper;

    @Override
    public ReviewDraft generate(ReviewGenerationRequest request) {
        // Map.of refuses null values, so every request field named here must be non-null; the same
        // JSON text is both counted and sent.
        String input = json(Map.of("period", request.period(), "title", request.title(), "coverage", request.coverage(),
                "evidence", request.evidence(), "narratives", request.narratives(), "goals", request.goals(),
                "history", request.history(), "observations", request.observations(), "methods", request.methods()));
        // Only the serialized material is counted, not the system prompt or the two instruction
        // wrappers, and this happens before any connection is looked up.
        if (counter.count(input) > request.maxInputTokens()) {
            throw new ReviewGenerationException(Kind.INVALID, "复盘输入超过预算");
        }
        // stream(false) with collectList below means the whole reply is gathered before any
        // parsing.
        GenerateOptions options = GenerateOptions.builder()
                .stream(false)
                .temperature(0.2)
                .maxTokens(request.maxOutputTokens())
                .responseFormat(ResponseFormat.jsonSchema(JsonSchema.builder()
                        .name("review_draft").schema(schema(request)).strict(true).build()))
                .build();
        List<ChatResponse> responses;
        try {
            // The timeout covers the whole collected reply, and block waits on the calling thread.
            responses = model(request)
                    .stream(List.of(SystemMessage.builder().textContent(SYSTEM_PROMPT).build(),
                            UserMessage.builder().textContent("复盘材料：\n" + input).build(),
                            UserMessage.builder().textContent("请按上面的材料写「" + request.title() + "」的复盘。").build()),
                            List.of(), options)
                    .collectList()
                    .timeout(Duration.ofMillis(request.timeoutMillis()))
                    .block();
        } catch (ReviewGenerationException exception) {
            // model(request) runs inside this try, so its own UNAVAILABLE error is rethrown here
            // unchanged instead of falling into the generic branch below.
            throw exception;
        } catch (RuntimeException exception) {
            // Reactor wraps checked exceptions when block rethrows them; unwrapping lets the
            // TimeoutException from timeout() be recognised.
            Throwable cause = Exceptions.unwrap(exception);
            if (cause instanceof TimeoutException) {
                throw new ReviewGenerationException(Kind.TIMEOUT, "复盘模型请求超时");
            }
            // The interrupt flag is checked as well, so an interrupted wait is reported as
            // CANCELLED whichever exception block raised.
            if (cause instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                throw new ReviewGenerationException(Kind.CANCELLED, "复盘模型生成已取消");
            }
            throw new ReviewGenerationException(Kind.UNAVAILABLE, "复盘模型不可用");
        }
        // A null list gives empty text, which then fails the brace check as INVALID; (?s) lets the
        // lazy pattern span lines, removing each think pair separately.
        String text = responses == null ? "" : responses.stream()
                .filter(response -> response.getContent() != null)
                .flatMap(response -> response.getContent().stream())
                .filter(TextBlock.class::isInstance)
                .map(block -> ((TextBlock) block).getText())
                .reduce("", String::concat)
                .replaceAll("(?s)<think>.*?</think>", "");
        // Prose around the object is dropped: for "Here: {\"a\":1} done" start and end select
        // {"a":1}.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end <= start) {
            throw new ReviewGenerationException(Kind.INVALID, "复盘模型没有返回 JSON");
        }
        try {
            return mapper.readValue(text.substring(start, end + 1), ReviewDraft.class);
        } catch (JsonProcessingException exception) {
            throw new ReviewGenerationException(Kind.INVALID, "复盘模型返回的 JSON 不符合结构");
        }
    }

    /** The saved connection the request was authorized for; its fingerprint must still match. */
    private Model model(ReviewGenerationRequest request) {
        try {
            ProviderConfigData provider = config.loadModelConfig().getProviders().stream()
                    .filter(candidate -> candidate != null && Objects.equals(request.providerId(), candidate.getId()))
                    .findFirst().orElse(null);
            // A provider is refused when missing, disabled, without key, without a model whose
            // modelName or name equals the requested one, or when its fingerprint no longer
            // matches the one the request carries.
            if (provider == null || !Boolean.TRUE.equals(provider.getIsEnabled()) || provider.getApiKey() == null
                    || provider.getApiKey().isBlank() || provider.getModels() == null
                    || provider.getModels().stream().filter(Objects::nonNull)
                    .noneMatch(entry -> request.modelName().equals(ModelHolder.name(entry)))
                    || !ReviewConnectionIdentity.fingerprint(provider.getId(), request.modelName(), provider.getType(),
                    provider.getProtocol(), provider.getBaseUrl()).equals(request.connectionFingerprint())) {
                throw new ReviewGenerationException(Kind.UNAVAILABLE, "复盘模型连接已变化或不可用");
            }
            // Built with temperature 0.2 and no streaming, matching the options sent in generate.
            return ModelFactory.create(new ModelSelector(provider.getType(), request.modelName(), provider.getApiKey(),
                    0.2, false, provider.getBaseUrl(), provider.getProtocol()));
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // Unknown vendor or protocol from ModelFactory and a missing digest algorithm in the
            // fingerprint end here as UNAVAILABLE.
            throw new ReviewGenerationException(Kind.UNAVAILABLE, "复盘模型连接不可用");
        }
    }

    private static Map<String, Object> schema(ReviewGenerationRequest request) {
        // Evidence ids in every section are limited to these citable ids.
        List<String> cited = ReviewDraftValidator.citableIds(request);
        // "" stands for no goal, method or earlier action.
        List<String> goals = new ArrayList<>();
        request.goals().forEach(goal -> goals.add(goal.id()));
        // Strict mode makes goalId required, so the empty value is the only way to leave it unset;
        // goals g1 and g2 give the enum [g1, g2, ""].
        goals.add("");
        List<String> methods = new ArrayList<>();
        request.methods().forEach(method -> methods.add(method.id()));
        methods.add("");
        List<String> history = new ArrayList<>();
        request.history().forEach(action -> history.add(action.id()));
        history.add("");
        Map<String, Object> text = Map.of("type", "string");
        // No minItems is set, so an empty evidence list passes the schema.
        Map<String, Object> ids = Map.of("type", "array", "items", Map.of("type", "string", "enum", cited));
        Map<String, Object> observation = object("topicKey", text, "kind",
                Map.of("type", "string", "enum", List.of("PATTERN", "CHANGE", "RISK")), "text", text,
                "uncertainty", text, "evidenceIds", ids);
        Map<String, Object> action = object("topicKey", text, "goalId", Map.of("type", "string", "enum", goals),
                "text", text, "rationale", text, "successCriterion", text,
                "methodId", Map.of("type", "string", "enum", methods), "checkAfterDays", Map.of("type", "integer"),
                "evidenceIds", ids);
        // A follow-up may only point at an earlier action listed in the request's history.
        Map<String, Object> followUp = object("actionId", Map.of("type", "string", "enum", history), "text", text,
                "evidenceIds", ids);
        return object("coverageNote", text, "observations", Map.of("type", "array", "items", observation),
                "actions", Map.of("type", "array", "items", action),
                "followUps", Map.of("type", "array", "items", followUp));
    }

    /** A strict object schema: every property required, no others allowed. */
    private static Map<String, Object> object(Object... namesAndSchemas) {
        // Arguments alternate name and schema; the LinkedHashMap keeps their order, so object("a",
        // text, "b", ids) yields properties a, b and required [a, b].
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 0; i < namesAndSchemas.length; i += 2) {
            properties.put((String) namesAndSchemas[i], namesAndSchemas[i + 1]);
        }
        return Map.of("type", "object", "properties", properties, "required", List.copyOf(properties.keySet()),
                "additionalProperties", false);
    }

    private String json(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            // An input that cannot be serialized counts as INVALID, the same kind as an
            // over-budget input.
            throw new ReviewGenerationException(Kind.INVALID, "复盘输入不可序列化");
        }
    }
}
