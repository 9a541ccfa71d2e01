/*
 * One line of a transcript file; messages sharing a turnId form one turn, which readMemoryTurn
 * pairs by role into question and answer.
 */
package sollenor.agent.agents.session.dto;

import java.time.Instant;

/**
 * One message of a session's transcript.
 */
public record TranscriptMessageDto(String id,
                                   String turnId,
                                   MessageRole role,
                                   String content,
                                   MessageStatus status,
                                   Instant createdAt) {

    public enum MessageRole {
        USER, ASSISTANT
    }

    public enum MessageStatus {
        COMPLETED, FAILED, CANCELLED
    }
}
