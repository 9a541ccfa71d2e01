/*
 * Builds and refreshes a four-part picture of the user (background, routine with busy hours,
 * current focus, pending conversation hooks) and writes short friendly check-in messages from it.
 * Both public paths first try a chat model built from the saved provider and model settings; when
 * no model can be built, the call fails or times out, or its reply is blank or unparsable, they
 * fall back to rule-based text drawn from the collected material. Model calls share one helper
 * that blocks for a bounded time, concatenates text blocks and removes think sections. A static
 * helper rewrites fixed bracketed reminder prefixes into conversational openings.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.config.LocalConfigService;
import sollenor.agent.agents.model.ModelFactory;
import sollenor.agent.agents.model.ModelSelector;
import sollenor.agent.agents.review.ReviewConnectionIdentity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.agentscope.core.message.Msg;
import io.agentscope.core.message.SystemMessage;
import io.agentscope.core.message.TextBlock;
import io.agentscope.core.message.UserMessage;
import io.agentscope.core.model.ChatResponse;
import io.agentscope.core.model.GenerateOptions;
import io.agentscope.core.model.Model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 陪伴认知聚合与提炼服务组件（LifeCompanionSynthesisService）。
 * <p>
 * <ul>
 *     <li>【多源信息聚合与提炼】：汇聚用户长期目标、待办事项、近期手记/对话、学习打卡以及财务收支记录。
 *         如果设置中冻结了可用的模型配置（Settings），此处会实例化并调用模型，
 *         根据用户近期的记忆与动态生成新的认知描述；若模型不可用或调用失败，
 *         则降级到基于近期数据快照的规则推断。</li>
 *     <li>【主动关心文案创作】：利用模型生成一句口语化的关心问候，模型不可用时使用规则兜底文案；
 *         并可通过 naturalizeTemplateText 将生硬的提醒前缀改写为朋友口吻。</li>
 * </ul>
 */
@Slf4j
@Component
public class LifeCompanionSynthesisService {

    /**
     * Upper bound for the blocking wait in invokeText; when it expires the block throws a
     * RuntimeException, which both callers catch and answer with their fallback.
     */
    private static final Duration MODEL_TIMEOUT = Duration.ofSeconds(12);

    /**
     * Optional bean; when it is null resolveFrozenModel always returns empty, so only the
     * rule-based paths run.
     */
    private final LocalConfigService localConfig;
    private final ObjectMapper mapper;

    /**
     * Both dependencies are optional; a missing mapper is replaced by a fresh ObjectMapper with
     * discoverable modules registered, so mapper is never null afterwards.
     */
    public LifeCompanionSynthesisService(
            @Autowired(required = false) LocalConfigService localConfig,
            @Autowired(required = false) ObjectMapper mapper) {
        this.localConfig = localConfig;
        this.mapper = mapper == null ? new ObjectMapper().findAndRegisterModules() : mapper;
    }

    /**
     * 提炼并重组全面的用户陪伴认知
     * <p>
     * 依次功能：
     * 1. 尝试读取并解析用户冻结配置信息，组装 Prompt 提示词，请求大模型分析理解。
     * 2. 若模型不可用、调用失败或结果无法解析，则从当前已有日常事项及统计记录中按规则合成结构化认知（降级）。
     *
     * @param settings 生效配置
     * @param current  当前认知
     * @param material 收集到的多源材料
     * @param now      当前时刻
     * @return 更新后的陪伴认知
     */
    public LifeCompanionModels.Cognition synthesizeCognition(
            LifeReviewModels.Settings settings,
            LifeCompanionModels.Cognition current,
            LifeCompanionCollector.CollectedMaterial material,
            Instant now) {

        // Empty covers every model failure: no usable configuration, an exception during the call,
        // or a reply that does not contain a parsable JSON object.
        Optional<LifeCompanionModels.Cognition> modelLearned =
                trySynthesizeWithFrozenModel(settings, current, material, now);

        if (modelLearned.isPresent()) {
            return modelLearned.get();
        }
        return synthesizeDeterministically(current, material, now);
    }

    /**
     * 生成一句口语化的主动问候文案
     *
     * @param settings 生效配置
     * @param cog      当前认知
     * @param rhythm   触达节律状态
     * @param hook     本次选取的话头
     * @param local    用户本地时间
     * @return 一句朋友口吻的问候文本
     */
    public String composeOutreachMessage(
            LifeReviewModels.Settings settings,
            LifeCompanionModels.Cognition cog,
            LifeCompanionModels.RhythmState rhythm,
            String hook,
            ZonedDateTime local) {

        // Each call re-reads the config file and builds a new model; nothing is cached between
        // calls.
        Optional<Model> model = resolveFrozenModel(settings);
        if (model.isPresent()) {
            try {
                // Time is zero-padded, so 9:05 appears as "09:05"; the last bullet is true under
                // the same condition that fallbackOutreachMessage checks first.
                String prompt = "你是用户的私人智能体朋友。请基于以下对用户的了解，用自然、口语化、像微信/飞书上熟人朋友一样的语气，写一句简短的主动问候或关心（控制在 25 到 75 字之间，不要加任何标题或【提醒】前缀，只输出这一句话）：\n"
                        + "- 背景喜好：" + cog.backgroundAndPreferences() + "\n"
                        + "- 作息忙闲：" + cog.routineAndBusyHours() + "\n"
                        + "- 近期主线：" + cog.activeFocusAndBlockers() + "\n"
                        + "- 本次想聊的话头：" + hook + "\n"
                        + "- 当前时段：" + String.format("%02d:%02d", local.getHour(), local.getMinute()) + "\n"
                        + "- 是否刚过忙碌时段且上次未回：" + (rhythm.busyDeferred() || rhythm.unansweredCount() > 0);

                // Uses temperature 0.5 and at most 180 tokens; a reply that is empty after think
                // sections are removed is treated like a failure and falls through to the
                // rule-based text.
                String text = invokeText(model.get(),
                        "只输出一句自然温暖的朋友式口语问候，绝不带报告腔。",
                        prompt, 0.5, 180);
                if (!text.isBlank()) {
                    return text;
                }
            } catch (RuntimeException e) {
                // Only the exception class name is logged, so the prompt and reply never reach the
                // log.
                log.debug("主动问候模型生成降级：{}", e.getClass().getSimpleName());
            }
        }
        return fallbackOutreachMessage(cog, rhythm);
    }

    /**
     * 将提醒类通知的固定前缀（如“【天气变化提醒】”）改写为朋友口吻
     *
     * @param raw 原始通知文本
     * @return 改写后的通知内容；raw 为 null 时返回空串
     */
    public static String naturalizeTemplateText(String raw) {
        // Each pattern is anchored at the start, so only a leading prefix is replaced; after one
        // replacement the text no longer starts with a bracket and the later patterns cannot
        // match. For example "【支出变化提醒】今日超支" becomes "顺手帮你看了一眼今天的账单，今日超支".
        if (raw == null) return "";
        return raw.replaceFirst("^【天气变化提醒】", "看了一眼外面的天气，")
                .replaceFirst("^【天气恢复提醒】", "跟你说一声，外面天气好转啦：")
                .replaceFirst("^【支出变化提醒】", "顺手帮你看了一眼今天的账单，")
                .replaceFirst("^【服务器状态提醒】", "刚帮你巡检服务器时发现个小状况：")
                .replaceFirst("^【服务器恢复提醒】", "好消息，刚才那台服务器已经恢复正常啦：")
                .replaceFirst("^【重要邮件提醒】", "刚帮你留意到一封重要邮件：")
                .strip();
    }

    // --- 内部合成逻辑 ---

    /** 内部：使用冻结配置的模型，结合多源材料增量提炼认知 */
    private Optional<LifeCompanionModels.Cognition> trySynthesizeWithFrozenModel(
            LifeReviewModels.Settings settings,
            LifeCompanionModels.Cognition current,
            LifeCompanionCollector.CollectedMaterial material,
            Instant now) {
        // Without a model the method returns at once and synthesizeCognition uses the rule-based
        // path.
        Optional<Model> model = resolveFrozenModel(settings);
        if (model.isEmpty()) return Optional.empty();

        try {
            // The inline JSON template names exactly the six keys that parseCognitionJson reads;
            // the profile is clipped to 220 characters, each list is joined with "；", and the
            // habit line shows "暂无" when no suggestion exists.
            String userPrompt = "请结合用户的既有四维认知与近期多源近况事实，完成一次增量认知整理。\n"
                    + "只输出严格合法 JSON 对象，字段如下：\n"
                    + "{\"backgroundAndPreferences\":\"基本背景与沟通偏好(60字内)\",\"routineAndBusyHours\":\"作息规律与忙闲时段概括(60字内)\",\"activeFocusAndBlockers\":\"近期主线大事、待办与卡点(80字内)\",\"pendingHooksAndCuriosities\":\"上次未完话头与自然可聊的好奇点(80字内)\",\"busyStartHour\":9,\"busyEndHour\":18}\n\n"
                    + "既有认知：\n"
                    + "- 背景偏好：" + current.backgroundAndPreferences() + "\n"
                    + "- 作息忙闲：" + current.routineAndBusyHours() + " (" + current.busyStartHour() + "-" + current.busyEndHour() + ")\n"
                    + "- 近期主线：" + current.activeFocusAndBlockers() + "\n"
                    + "- 未完话头：" + current.pendingHooksAndCuriosities() + "\n\n"
                    + "多源近期材料：\n"
                    + "- 个人画像：" + clip(material.profileText(), 220) + "\n"
                    + "- 近期对话：" + String.join("；", material.chats()) + "\n"
                    + "- 近期手记：" + String.join("；", material.journals()) + "\n"
                    + "- 活跃目标：" + String.join("；", material.activeGoals()) + "\n"
                    + "- 日历待办：" + String.join("；", material.todos()) + "\n"
                    + "- 学习打卡：" + String.join("；", material.studyLogs()) + "\n"
                    + "- 财务收支：" + String.join("；", material.financeSummary()) + "\n"
                    + "- 活跃时段统计：" + (material.habitSuggestion() == null ? "暂无" : material.habitSuggestion().note());

            // Low temperature 0.2 and a 480-token cap are used for the JSON reply.
            String raw = invokeText(model.get(),
                    "你是用户记忆整理助手，只输出严格 JSON，不输出 Markdown 代码块标记或多余说明。",
                    userPrompt, 0.2, 480);
            return parseCognitionJson(raw, current, now);
        } catch (RuntimeException e) {
            log.debug("陪伴认知模型提炼降级：{}", e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /** 内部：解析增量认知结果 JSON 的自愈辅助 */
    private Optional<LifeCompanionModels.Cognition> parseCognitionJson(
            String raw, LifeCompanionModels.Cognition current, Instant now) {
        // Blank or null replies count as unparsable and trigger the rule-based path.
        if (raw == null || raw.isBlank()) return Optional.empty();
        String cleaned = raw.strip();
        // Takes the span from the first '{' to the last '}', so a reply like "```json {…} ```" or
        // one with trailing prose still yields the object.
        int start = cleaned.indexOf('{');
        int end = cleaned.lastIndexOf('}');
        if (start < 0 || end <= start) return Optional.empty();

        try {
            // Any parse error here lands in the catch below and becomes empty, not an exception
            // for the caller.
            JsonNode node = mapper.readTree(cleaned.substring(start, end + 1));
            // Each text field falls back to the current value when missing or blank, and accepted
            // text is cut to 240 characters.
            String bg = pickText(node, "backgroundAndPreferences", current.backgroundAndPreferences());
            String routine = pickText(node, "routineAndBusyHours", current.routineAndBusyHours());
            String focus = pickText(node, "activeFocusAndBlockers", current.activeFocusAndBlockers());
            String hooks = pickText(node, "pendingHooksAndCuriosities", current.pendingHooksAndCuriosities());
            // A missing field yields the current hour through asInt's default; a value outside
            // 0–23, such as 24 or -1, is also replaced by the current hour.
            int busyStart = clampHour(node.path("busyStartHour").asInt(current.busyStartHour()), current.busyStartHour());
            int busyEnd = clampHour(node.path("busyEndHour").asInt(current.busyEndHour()), current.busyEndHour());

            // The new cognition is stamped with now, so even a reply that changes nothing
            // refreshes the timestamp.
            return Optional.of(new LifeCompanionModels.Cognition(bg, routine, focus, hooks, busyStart, busyEnd, now));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /** 内部：调用模型并拼接文本结果，剔除 <think> 段 */
    private String invokeText(Model model, String systemPrompt, String userPrompt, double temperature, int maxTokens) {
        List<Msg> messages = List.of(
                SystemMessage.builder().textContent(systemPrompt).build(),
                UserMessage.builder().textContent(userPrompt).build()
        );
        // Requests a non-streaming reply and adds a "thinking" body field with type "disabled" to
        // the request.
        GenerateOptions opts = GenerateOptions.builder()
                .stream(false)
                .temperature(temperature)
                .maxTokens(maxTokens)
                .additionalBodyParam("thinking", Map.of("type", "disabled"))
                .build();

        // The Flux is collected into one list and waited on for at most MODEL_TIMEOUT; a timeout
        // surfaces as a runtime exception from block.
        List<ChatResponse> responses = model.stream(messages, List.of(), opts)
                .collectList()
                .block(MODEL_TIMEOUT);
        // block returns null when nothing is emitted, which is mapped to an empty string so
        // callers only need a blank check.
        if (responses == null) return "";

        // Only TextBlock content is kept and joined in order; the DOTALL, non-greedy pattern then
        // removes each think section separately, so "<think>a</think>hi<think>b</think>" becomes
        // "hi".
        return responses.stream()
                .filter(response -> response.getContent() != null)
                .flatMap(response -> response.getContent().stream())
                .filter(TextBlock.class::isInstance)
                .map(TextBlock.class::cast)
                .map(TextBlock::getText)
                .reduce("", String::concat)
                .replaceAll("(?s)<think>.*?</think>", "")
                .strip();
    }

    /** 内部：按冻结配置从本地配置文件中实例化模型 */
    private Optional<Model> resolveFrozenModel(LifeReviewModels.Settings settings) {
        // Both provider id and model name must be present; otherwise no model is attempted.
        if (localConfig == null || settings == null
                || settings.providerId() == null || settings.providerId().isBlank()
                || settings.modelName() == null || settings.modelName().isBlank()) {
            return Optional.empty();
        }

        try {
            Path path = localConfig.getConfigPath();
            // The file must exist as a regular file and be at most 2,000,000 bytes before it is
            // read.
            if (path == null || !Files.isRegularFile(path) || Files.size(path) > 2_000_000L) {
                return Optional.empty();
            }

            LocalConfigService.ModelConfigData data = mapper.readValue(
                    Files.readAllBytes(path), LocalConfigService.ModelConfigData.class);
            if (data == null || data.getProviders() == null) return Optional.empty();

            // The first provider with a matching id wins; later entries with the same id are
            // ignored.
            LocalConfigService.ProviderConfigData provider = data.getProviders().stream()
                    .filter(candidate -> candidate != null && settings.providerId().equals(candidate.getId()))
                    .findFirst()
                    .orElse(null);
            // The provider must be explicitly enabled (a null flag counts as disabled), have a
            // non-blank API key and a model list.
            if (provider == null || !Boolean.TRUE.equals(provider.getIsEnabled())
                    || provider.getApiKey() == null || provider.getApiKey().isBlank()
                    || provider.getModels() == null) {
                return Optional.empty();
            }

            // An entry matches by its modelName, or by its name when modelName is null or blank.
            boolean exists = provider.getModels().stream()
                    .filter(Objects::nonNull)
                    .anyMatch(entry -> settings.modelName().equals(
                            entry.getModelName() != null && !entry.getModelName().isBlank()
                                    ? entry.getModelName()
                                    : entry.getName()));
            if (!exists) return Optional.empty();

            // The check runs only when the settings carry a fingerprint; then it must equal the
            // one computed from the current provider id, model name, type, protocol and base URL,
            // or no model is built.
            if (settings.fingerprint() != null && !settings.fingerprint().isBlank()
                    && !settings.fingerprint().equals(ReviewConnectionIdentity.fingerprint(
                    provider.getId(), settings.modelName(), provider.getType(),
                    provider.getProtocol(), provider.getBaseUrl()))) {
                // 指纹漂移拦截
                return Optional.empty();
            }

            ModelSelector selector = new ModelSelector(
                    provider.getType(),
                    settings.modelName(),
                    provider.getApiKey(),
                    0.3,
                    false,
                    provider.getBaseUrl(),
                    provider.getProtocol());
            // A null result from the factory becomes empty rather than an error.
            return Optional.ofNullable(ModelFactory.create(selector));
        } catch (Exception e) {
            // Any failure here, including I/O, JSON mapping or model construction, is silent and
            // means no model.
            return Optional.empty();
        }
    }

    /** 内部：纯规则兜底陪伴认知提炼器（无模型状态下也确保生活动态被结构化同步） */
    private LifeCompanionModels.Cognition synthesizeDeterministically(
            LifeCompanionModels.Cognition current,
            LifeCompanionCollector.CollectedMaterial material,
            Instant now) {
        // Existing text fields of current are used as is and must be non-null, since isBlank is
        // called on them directly.
        String bg = current.backgroundAndPreferences();
        if (bg.isBlank() && material.profileText() != null && !material.profileText().isBlank()) {
            // Joins up to three profile lines that are not blank, not headings starting with "#"
            // and not HTML comments, using "；"; if none qualify, the stripped profile clipped to
            // 160 characters is used.
            bg = material.profileText().lines()
                    .filter(line -> !line.startsWith("#") && !line.startsWith("<!--") && !line.isBlank())
                    .limit(3)
                    .reduce((l, r) -> l + "；" + r)
                    .orElse(clip(material.profileText(), 160));
        }
        if (bg.isBlank()) {
            bg = "偏好简洁直接、不打扰的交流方式；注重长期效率与个人成长记录。";
        }

        // busyStart is never changed by the rule-based path; only busyEnd and the routine text can
        // move.
        int busyStart = current.busyStartHour();
        int busyEnd = current.busyEndHour();
        String routine = current.routineAndBusyHours();

        LifeReviewDtos.HabitSuggestionView habitSug = material.habitSuggestion();
        if (habitSug != null && habitSug.available() && habitSug.suggestedHour() != null) {
            int activeHour = habitSug.suggestedHour();
            // busyEnd ends one hour before the most active hour, kept within 17–20: hour 22 gives
            // 20, hour 19 gives 18, hour 10 gives 17.
            busyEnd = Math.max(17, Math.min(20, activeHour - 1));
            routine = "通常在 " + String.format("%02d:00—%02d:00", busyStart, busyEnd)
                    + " 集中忙正事，晚间 " + activeHour + ":00 前后互动最活跃。";
        } else if (routine.isBlank()) {
            routine = "工作日白天（约 09:00—18:00）通常在忙，傍晚至晚间较常互动。";
        }

        List<String> focusParts = new ArrayList<>();
        if (!material.activeGoals().isEmpty()) {
            focusParts.add("当前目标：" + String.join("、", material.activeGoals()));
        }
        if (!material.journals().isEmpty()) {
            focusParts.add("近期记录：" + material.journals().getFirst());
        }
        if (!material.todos().isEmpty()) {
            focusParts.add("待办进度：" + material.todos().getFirst());
        }
        if (!material.studyLogs().isEmpty()) {
            focusParts.add("学习专注：" + material.studyLogs().getFirst());
        }
        if (!material.financeSummary().isEmpty()) {
            focusParts.add("财务近况：" + material.financeSummary().getFirst());
        }
        // With no parts, the first chat becomes the focus only when the current focus is blank;
        // otherwise the current focus is kept.
        String focus = !focusParts.isEmpty()
                ? String.join("；", focusParts)
                : (current.activeFocusAndBlockers().isBlank() && !material.chats().isEmpty()
                ? "近期关注：" + material.chats().getFirst()
                : current.activeFocusAndBlockers());

        String hooks = current.pendingHooksAndCuriosities();
        if (!material.chats().isEmpty()) {
            hooks = "上次聊到：「" + material.chats().getFirst() + "」，可顺手跟进后续进展或询问最近忙得怎么样。";
        } else if (!material.journals().isEmpty()) {
            hooks = "近期手记提到：「" + material.journals().getFirst() + "」，可自然关心后续感受。";
        } else if (!material.todos().isEmpty()) {
            hooks = "近期日程待办提到：「" + material.todos().getFirst() + "」，可顺嘴了解推进节奏。";
        } else if (hooks.isBlank()) {
            hooks = "对你的日常节奏还在持续熟悉中，想顺嘴了解你最近最想推进的一件小事。";
        }

        return new LifeCompanionModels.Cognition(bg, routine, focus, hooks, busyStart, busyEnd, now);
    }

    /** 内部：模型不可用或生成失败时的规则兜底问候文案 */
    private String fallbackOutreachMessage(LifeCompanionModels.Cognition cog, LifeCompanionModels.RhythmState rhythm) {
        // A deferred busy period or any unanswered message takes precedence over hooks and focus.
        if (rhythm.busyDeferred() || rhythm.unansweredCount() > 0) {
            if (!cog.activeFocusAndBlockers().isBlank()) {
                return "看你白天一直在忙就没催你，现在忙完歇下来没？"
                        + cleanHookSnippet(cog.activeFocusAndBlockers()) + " 进展还顺吗？";
            }
            return "看你白天估计在忙正事，现在忙完歇口气没？有空随时跟我聊聊近况。";
        }
        if (!cog.pendingHooksAndCuriosities().isBlank()) {
            return "突然想起" + cleanHookSnippet(cog.pendingHooksAndCuriosities()) + "，这两天怎么样啦？有空跟我说说。";
        }
        if (!cog.activeFocusAndBlockers().isBlank()) {
            return "这两天看你在推进「" + cleanHookSnippet(cog.activeFocusAndBlockers()) + "」，进展还顺利吗？累了记得歇会儿。";
        }
        return "今天忙得怎么样？刚顺手整理了下你的近况，有什么想吐槽或者随手记一笔的随时找我。";
    }

    /**
     * Missing or null fields give a blank value and therefore the fallback; accepted text is
     * stripped and cut to 240 characters.
     */
    private static String pickText(JsonNode node, String field, String fallback) {
        String val = node.path(field).asText("").strip();
        return val.isBlank() ? fallback : clip(val, 240);
    }

    private static int clampHour(int value, int fallback) {
        // Bounds are inclusive, so 0 and 23 are accepted.
        return value >= 0 && value <= 23 ? value : fallback;
    }

    private static String clip(String text, int maxLen) {
        // Null yields an empty string; length is counted in UTF-16 chars after stripping, so "
        // abcdef " with maxLen 4 gives "abcd".
        if (text == null) return "";
        String trimmed = text.strip();
        return trimmed.length() <= maxLen ? trimmed : trimmed.substring(0, maxLen);
    }

    private static String cleanHookSnippet(String raw) {
        // Null or blank input yields a generic reference to the last topic instead of an empty
        // snippet.
        if (raw == null || raw.isBlank()) return "上次聊到的事";
        // Drops the labels that the rule-based synthesis puts in front of each of its parts so the
        // snippet reads as plain speech. Anything longer than 45 characters is cut and gets "...".
        String cleaned = raw.replaceAll("上次聊到：|近期关注：|当前目标：|近期记录：|待办进度：|学习专注：|财务近况：|近期手记提到：|近期日程待办提到：", "").strip();
        return cleaned.length() > 45 ? cleaned.substring(0, 45) + "..." : cleaned;
    }
}
