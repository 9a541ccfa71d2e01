/*
 * Each call builds a new ReActAgent from scratch: a fresh Toolkit registers every injected tool
 * module, each tool that reports itself read-only gets an allow rule in a DEFAULT-mode permission
 * context, and the model comes from ModelFactory using the holder's current selector, so a change
 * of model selection takes effect on the next call.
 */
package sollenor.agent.agents.agent;

import sollenor.agent.agents.model.ModelFactory;
import sollenor.agent.agents.model.ModelHolder;
import sollenor.agent.agents.tool.AgentToolModule;

import java.util.List;

import io.agentscope.core.ReActAgent;
import io.agentscope.core.permission.PermissionBehavior;
import io.agentscope.core.permission.PermissionContextState;
import io.agentscope.core.permission.PermissionMode;
import io.agentscope.core.permission.PermissionRule;
import io.agentscope.core.tool.Toolkit;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Builds the agent for one turn with the model in use and every tool module. Read-only tools run
 * at once; any other tool call waits for the user's approval.
 */
@Component
@RequiredArgsConstructor
public class AgentFactory {

    /**
     * Fixed system prompt given to every agent built here.
     */
    private static final String SYSTEM_PROMPT = "你是用户的个人助理。请用用户的语言简洁地回答，需要时调用可用工具。";

    private final ModelHolder models;
    private final List<AgentToolModule> tools;

    public ReActAgent currentAgent() {
        // A new Toolkit on every call, so the tools and rules registered here belong to this agent
        // alone.
        Toolkit toolkit = new Toolkit();
        tools.forEach(toolkit::registerTool);
        PermissionContextState.Builder permissions = PermissionContextState.builder().mode(PermissionMode.DEFAULT);
        for (String name : toolkit.getToolNames()) {
            if (toolkit.getTool(name).isReadOnly()) {
                // Only read-only tools get an allow rule; every other tool is left to DEFAULT
                // mode, where the call waits for approval.
                permissions.addAllowRule(name, new PermissionRule(name, null, PermissionBehavior.ALLOW, "readOnly"));
            }
        }
        // maxIters caps the reasoning and acting loop of one run at ten iterations.
        return ReActAgent.builder()
                .name("assistant")
                .sysPrompt(SYSTEM_PROMPT)
                .model(ModelFactory.create(models.selector()))
                .toolkit(toolkit)
                .permissionContext(permissions.build())
                .maxIters(10)
                .build();
    }
}
