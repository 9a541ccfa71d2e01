package sollenor.agent.network.automation.model;

/**
 * The layout of a task's mail; the renderer has one, "paper".
 */
public record MailTemplate(String layout) {
    public static final String PAPER = "paper";

    public static MailTemplate defaults() {
        return new MailTemplate(PAPER);
    }

    public void validate() {
        if (!PAPER.equals(layout)) throw new IllegalArgumentException("邮件模板不支持");
    }
}
