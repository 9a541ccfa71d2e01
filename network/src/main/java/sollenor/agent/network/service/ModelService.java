package sollenor.agent.network.service;

import sollenor.agent.agents.config.LocalConfigService;
import sollenor.agent.agents.model.ModelSelector;
import sollenor.agent.network.dto.ModelConnectionResult;
import sollenor.agent.network.dto.SetModel;

import java.util.List;

/**
 * 模型服务
 * 负责大模型的配置管理
 */
public interface ModelService {
    
    /**
     * 设置当前使用的模型
     * 
     * @param config 模型配置信息
     */
    void updateModelConfig(SetModel config);
    
    /**
     * 测试模型连接状态
     * 
     * @param config 模型配置信息
     * @return 测试结果
     */
    ModelConnectionResult testConnection(SetModel config);
    
    /**
     * 获取当前使用的模型
     * 
     * @return 模型选择器
     */
    ModelSelector getModelConfig();

    /**
     * 获取当前支持的厂商列表
     * 
     * @return 厂商列表
     */
    List<String> getSupportedVendors();
    
    /**
     * 获取完整的多模型配置信息
     * 
     * @return 完整的配置数据
     */
    LocalConfigService.ModelConfigData getFullModelConfig();
    
    /**
     * 保存多模型配置
     * 
     * @param config 要保存的配置数据
     */
    void saveFullModelConfig(LocalConfigService.ModelConfigData config);
}
