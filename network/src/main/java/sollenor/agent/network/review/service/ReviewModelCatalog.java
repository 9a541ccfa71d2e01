/*
 * Resolves a provider id and model name from the saved local model config file into a
 * ModelIdentity that carries a protocol and a connection fingerprint. resolve reads and parses the
 * file on each call and requires the provider to be enabled and to list the model. It then checks
 * that ModelFactory knows the type and maps that type to a protocol. resolveFirstEnabled walks the
 * providers in file order and returns the first one that resolve accepts for its first non-null
 * model.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.agents.config.LocalConfigService;
import sollenor.agent.agents.config.LocalConfigService.ModelConfigData;
import sollenor.agent.agents.model.ModelEndpoint;
import sollenor.agent.agents.model.ModelFactory;
import sollenor.agent.agents.review.ReviewConnectionIdentity;
import sollenor.agent.network.review.model.ReviewModels.ModelIdentity;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ReviewModelCatalog {
  private final LocalConfigService config;
  private final ObjectMapper mapper;

  public ModelIdentity resolve(String providerId, String modelName) {
    // Blank arguments are rejected before the file is touched.
    if (providerId == null || providerId.isBlank() || modelName == null || modelName.isBlank())
      throw new IllegalArgumentException("请选择已保存的复盘模型连接");
    ModelConfigData data;
    try {
      Path path = config.getConfigPath();
      // This IllegalArgumentException is not an IOException, so it passes through the catch below
      // unchanged.
      if (!Files.isRegularFile(path) || Files.size(path) > 2_000_000)
        throw new IllegalArgumentException("模型配置不可用，请先保存模型连接");
      data = mapper.readValue(Files.readAllBytes(path), ModelConfigData.class);
    } catch (IOException exception) {
      throw new IllegalArgumentException("模型配置读取失败，请检查模型设置");
    }
    if (data == null || data.getProviders() == null)
      throw new IllegalArgumentException("模型连接不存在");
    // If ids repeat, the first matching provider wins; null entries are skipped.
    var provider =
        data.getProviders().stream()
            .filter(p -> p != null && providerId.equals(p.getId()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("模型连接不存在"));
    // A model's effective name is modelName when non-blank, else name. For example, modelName ""
    // with name "x" matches "x".
    if (!Boolean.TRUE.equals(provider.getIsEnabled())
        || provider.getModels() == null
        || provider.getModels().stream()
            .noneMatch(
                m ->
                    m != null
                        && modelName.equals(
                            m.getModelName() != null && !m.getModelName().isBlank()
                                ? m.getModelName()
                                : m.getName())))
      throw new IllegalArgumentException("模型已关闭或未保存在所选连接中");
    String type = provider.getType() == null ? "" : provider.getType().trim().toLowerCase(Locale.ROOT);
    try {
      // Used only as a validity check on the normalized type; the returned value is discarded.
      ModelFactory.fromVendor(type);
    } catch (IllegalArgumentException exception) {
      throw new IllegalArgumentException("复盘模型类型不受支持");
    }
    // For example, type " DeepSeek" normalizes to "deepseek" and maps to "openai". A custom type
    // takes its protocol from the provider's own setting.
    String protocol =
        "custom".equals(type)
            ? ModelEndpoint.protocol(provider.getProtocol())
            : switch (type) {
              case "openai", "deepseek" -> "openai";
              default -> type;
            };
    return new ModelIdentity(
        providerId,
        modelName,
        protocol,
        ReviewConnectionIdentity.fingerprint(
            providerId, modelName, type, provider.getProtocol(), provider.getBaseUrl()));
  }

  public ModelIdentity resolveFirstEnabled() {
    try {
      Path path = config.getConfigPath();
      if (!Files.isRegularFile(path) || Files.size(path) > 2_000_000) {
        throw new IllegalArgumentException("当前没有可用的已启用模型连接，请先在模型设置中启用并保存");
      }
      ModelConfigData data = mapper.readValue(Files.readAllBytes(path), ModelConfigData.class);
      if (data != null && data.getProviders() != null) {
        for (var provider : data.getProviders()) {
          if (provider == null || !Boolean.TRUE.equals(provider.getIsEnabled())) continue;
          if (provider.getId() == null || provider.getId().isBlank()) continue;
          // Unlike resolve, this path also requires a non-blank API key.
          if (provider.getApiKey() == null || provider.getApiKey().isBlank()) continue;
          if (provider.getModels() == null || provider.getModels().isEmpty()) continue;
          // Only the first non-null model is tried; if resolve rejects it, the loop moves on to
          // the next provider, not the next model.
          var firstModel =
              provider.getModels().stream().filter(Objects::nonNull).findFirst().orElse(null);
          if (firstModel == null) continue;
          String resolvedName =
              firstModel.getModelName() != null && !firstModel.getModelName().isBlank()
                  ? firstModel.getModelName()
                  : firstModel.getName();
          if (resolvedName == null || resolvedName.isBlank()) continue;
          try {
            // resolve reads and parses the config file again.
            return resolve(provider.getId(), resolvedName);
          } catch (IllegalArgumentException ignored) {
            // ignore invalid model and continue to next enabled provider
          }
        }
      }
    } catch (IOException exception) {
      throw new IllegalArgumentException("模型配置读取失败，请检查模型设置");
    }
    // Reached when the file parses but no provider yields an accepted model.
    throw new IllegalArgumentException("当前没有可用的已启用模型连接，请先在模型设置中启用并保存");
  }
}
