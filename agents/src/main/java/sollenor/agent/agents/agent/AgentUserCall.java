package sollenor.agent.agents.agent;

import sollenor.agent.agents.memory.MemorySourceRegistry;

import java.util.List;

/**
 * One user turn: the text sent to the model, the text kept in the transcript, ids of attached
 * files, the run and turn ids (new ones when null), images, and the channel it came from.
 */
public record AgentUserCall(String sessionId,
                            String input,
                            String displayInput,
                            List<String> fileIds,
                            String runId,
                            String turnId,
                            List<AgentImageAttachment> images,
                            MemorySourceRegistry.Channel channel) {
}
