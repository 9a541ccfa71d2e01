package sollenor.agent.agents.reset;

import lombok.Getter;

/**
 * A write refused by the reset barrier: 423 while a reset is blocked, 409 for a stale generation.
 */
@Getter
public class ResetBlockedException extends RuntimeException {
    private final int status;

    public ResetBlockedException(int status, String message) {
        super(message);
        this.status = status;
    }
}
