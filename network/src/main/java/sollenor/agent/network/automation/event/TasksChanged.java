package sollenor.agent.network.automation.event;

/**
 * An owner's automation tasks or runs changed; publish it inside the transaction that changed
 * them. activityOnly marks a change of run activity alone.
 */
public record TasksChanged(String ownerId, boolean activityOnly) {
    public TasksChanged(String ownerId) {
        this(ownerId, false);
    }
}
