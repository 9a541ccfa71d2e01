package sollenor.agent.network.reset.service;

import lombok.Getter;

/**
 * A refused reset request; the code is its HTTP status.
 */
@Getter
public class ResetRequestException extends RuntimeException {
    private final int code;

    public ResetRequestException(int code, String message) {
        super(message);
        this.code = code;
    }
}
