package sollenor.agent.network.chat.dto;

import java.util.List;

/**
 * One desktop chat turn: the session (none starts a new desktop session), the user text and
 * Base64-encoded images.
 */
public record AgentChatRequest(String sessionId, String message, List<String> images) {
}
