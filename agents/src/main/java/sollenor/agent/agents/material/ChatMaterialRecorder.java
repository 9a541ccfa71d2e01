package sollenor.agent.agents.material;

import sollenor.agent.agents.agent.AgentImageAttachment;

import java.util.List;

/**
 * Archives the images of chat turns, those the user sent and those the agent replied with, as chat
 * materials; each call answers the archived file ids in the images' order.
 */
public interface ChatMaterialRecorder {

    record SaveImagesCommand(String ownerId,
                             String sessionId,
                             String turnId,
                             String channel,
                             String sessionKind,
                             String sessionTitle,
                             String projectId,
                             List<AgentImageAttachment> images) {
    }

    List<String> recordUserImages(SaveImagesCommand command);

    List<String> recordReplyImages(SaveImagesCommand command);

    /** Removes archived images again. */
    void discardImages(String ownerId, List<String> fileIds);
}
