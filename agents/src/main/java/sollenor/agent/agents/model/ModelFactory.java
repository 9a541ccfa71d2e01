/*
 * Resolves the selector's vendor name, refuses a CUSTOM endpoint whose saved protocol is not
 * openai, fills in an address for DeepSeek when none is saved, and hands key, model name,
 * streaming and temperature to a single OpenAI chat-model builder.
 */
package sollenor.agent.agents.model;

import java.util.Locale;

import io.agentscope.core.model.GenerateOptions;
import io.agentscope.core.model.Model;
import io.agentscope.extensions.model.openai.OpenAIChatModel;

/**
 * Builds agentscope models. Every supported vendor speaks the OpenAI chat-completions protocol.
 */
public final class ModelFactory {
    private ModelFactory() {
    }

    public enum Vendor {
        OPENAI, DEEPSEEK, CUSTOM
    }

    public static Vendor fromVendor(String type) {
        try {
            // Trimmed and upper-cased, so " deepseek " gives DEEPSEEK; a null type or an unknown
            // name both end in this one IllegalArgumentException.
            return Vendor.valueOf(type.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("不支持的模型厂商：" + type);
        }
    }

    public static Model create(ModelSelector selector) {
        Vendor vendor = fromVendor(selector.type());
        if (vendor == Vendor.CUSTOM && !"openai".equals(ModelEndpoint.protocol(selector.protocol()))) {
            throw new IllegalArgumentException("不支持的模型协议：" + selector.protocol());
        }
        // A null or blank base URL stays null for OPENAI and CUSTOM.
        String baseUrl = selector.baseUrl() == null || selector.baseUrl().isBlank()
                ? (vendor == Vendor.DEEPSEEK ? "https://api.deepseek.com" : null) : selector.baseUrl();
        return OpenAIChatModel.builder()
                .baseUrl(baseUrl)
                .apiKey(selector.apiKey())
                .modelName(selector.modelName())
                .stream(selector.stream())
                .generateOptions(GenerateOptions.builder().temperature(selector.temperature()).build())
                .build();
    }
}
