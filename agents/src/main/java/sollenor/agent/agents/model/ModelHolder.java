package sollenor.agent.agents.model;

import sollenor.agent.agents.config.LocalConfigService;
import sollenor.agent.agents.config.LocalConfigService.ModelEntry;
import sollenor.agent.agents.config.LocalConfigService.ProviderConfigData;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The chat model in use: the first enabled connection with an API key and a named model. The
 * settings file is read on every call, so a saved change applies without a restart.
 */
@Component
@RequiredArgsConstructor
public class ModelHolder {

    private final LocalConfigService config;

    public boolean isInitialized() {
        return choice().isPresent();
    }

    public boolean supportsVision() {
        return choice().map(choice -> Boolean.TRUE.equals(choice.model().getVision())).orElse(false);
    }

    /** The selector of the model in use; IllegalStateException when none is configured. */
    public ModelSelector selector() {
        Choice choice = choice().orElseThrow(() -> new IllegalStateException("模型尚未配置，请先在模型设置中启用并保存"));
        ProviderConfigData provider = choice.provider();
        return new ModelSelector(provider.getType(), name(choice.model()), provider.getApiKey(), 0.7, true,
                provider.getBaseUrl(), provider.getProtocol());
    }

    private Optional<Choice> choice() {
        for (ProviderConfigData provider : config.loadModelConfig().getProviders()) {
            if (provider == null || !Boolean.TRUE.equals(provider.getIsEnabled()) || provider.getType() == null
                    || provider.getApiKey() == null || provider.getApiKey().isBlank() || provider.getModels() == null) {
                continue;
            }
            Optional<ModelEntry> model = provider.getModels().stream()
                    .filter(entry -> entry != null && name(entry) != null && !name(entry).isBlank()).findFirst();
            if (model.isPresent()) {
                return Optional.of(new Choice(provider, model.get()));
            }
        }
        return Optional.empty();
    }

    /** A model is named by its modelName, or by its name when modelName is blank. */
    public static String name(ModelEntry entry) {
        return entry.getModelName() != null && !entry.getModelName().isBlank() ? entry.getModelName() : entry.getName();
    }

    private record Choice(ProviderConfigData provider, ModelEntry model) {
    }
}
