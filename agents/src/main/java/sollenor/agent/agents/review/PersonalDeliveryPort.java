package sollenor.agent.agents.review;

/**
 * A channel that reaches the owner in person (the Feishu bot): whether it can be used, and a send
 * of a text to the owner.
 */
public interface PersonalDeliveryPort {

    Target target();

    /** Sends when the target still has the expected fingerprint; status SENT, FAILED or UNKNOWN. */
    Attempt send(String expectedFingerprint, String deliveryId, String text);

    record Target(boolean available, String fingerprint, String label) {
    }

    record Attempt(String status, String messageId) {
    }
}
