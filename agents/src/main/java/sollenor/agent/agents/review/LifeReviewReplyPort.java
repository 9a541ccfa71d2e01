package sollenor.agent.agents.review;

/**
 * Takes the owner's supplement to a life review (from a channel such as the Feishu bot) and answers
 * the text to show them.
 */
public interface LifeReviewReplyPort {

    String reply(String owner, String contentId, String replyId, String text);
}
