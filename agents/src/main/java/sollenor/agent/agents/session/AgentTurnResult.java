package sollenor.agent.agents.session;

import sollenor.agent.agents.session.dto.TranscriptMessageDto.MessageStatus;

/**
 * How an agent turn ended and the answer it saved.
 */
public record AgentTurnResult(String turnId, MessageStatus status, String content) {
}
