/*
 * Spring component implementing ResetParticipant, so a reset for an owner resets that owner's chat
 * token usage through the repository.
 */
package sollenor.agent.network.usage.service;

import sollenor.agent.agents.reset.ResetParticipant;
import sollenor.agent.network.usage.repository.TokenUsageRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 重置参与者：清理聊天 token 用量。
 */
@Component
@RequiredArgsConstructor
public class UsageResetParticipant implements ResetParticipant {

    private final TokenUsageRepository repository;

    @Override
    public String id() {
        // Constant identifier for this participant, the same on every call.
        return "chat-usage";
    }

    @Override
    @Transactional
    public void clean(String owner) {
        // Runs inside the @Transactional boundary, so a runtime exception from resetChat rolls the
        // change back.
        repository.resetChat(owner);
    }
}
