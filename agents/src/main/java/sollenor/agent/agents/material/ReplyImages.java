package sollenor.agent.agents.material;

import sollenor.agent.agents.agent.AgentImageAttachment;

import java.util.ArrayList;
import java.util.List;

import io.agentscope.core.agent.RuntimeContext;

/**
 * The images one agent turn sends back with its reply (pictures found on the web, screenshots),
 * at most {@link #MAX_IMAGES}. The runtime puts one into each turn's {@link RuntimeContext}; tools
 * add to it, and the turn archives them and names them in its reply.
 */
public final class ReplyImages {

    public static final int MAX_IMAGES = 4;

    /** An image added to the reply, with its title and the address it came from (null for none). */
    public record Image(AgentImageAttachment image, String title, String url) {
    }

    /** An archived reply image, as the turn's reply names it. */
    public record Sent(String fileId, String title, String url) {
    }

    private final List<Image> images = new ArrayList<>();

    /** The reply of the turn the tool runs in; IllegalArgumentException when the turn takes no images. */
    public static ReplyImages require(RuntimeContext context) {
        ReplyImages reply = context == null ? null : context.get(ReplyImages.class);
        if (reply == null) {
            throw new IllegalArgumentException("当前对话不支持回复图片。");
        }
        return reply;
    }

    public synchronized int remainingSlots() {
        return MAX_IMAGES - images.size();
    }

    /** Makes sure a screenshot about to be taken still has room in the reply. */
    public synchronized void beginScreenshot() {
        requireSlot();
    }

    public synchronized void add(AgentImageAttachment image, String title, String url) {
        requireSlot();
        images.add(new Image(image, title, url));
    }

    public synchronized List<Image> images() {
        return List.copyOf(images);
    }

    private void requireSlot() {
        if (remainingSlots() == 0) {
            throw new IllegalArgumentException("本轮图片数量已达上限。");
        }
    }
}
