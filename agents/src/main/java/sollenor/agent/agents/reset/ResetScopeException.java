package sollenor.agent.agents.reset;

import java.io.IOException;

/**
 * A reset cannot prove what it would delete; its message is shown to the user.
 */
public class ResetScopeException extends IOException {
    public ResetScopeException(String message) {
        super(message);
    }
}
