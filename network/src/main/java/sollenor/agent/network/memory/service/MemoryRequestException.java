/*
 * Runtime exception that carries an integer code beside its message, read through a Lombok getter.
 */
package sollenor.agent.network.memory.service;

import lombok.Getter;

@Getter
public class MemoryRequestException extends RuntimeException {
    private final int code;

    public MemoryRequestException(int code, String message) {
        super(message);
        this.code = code;
    }
}
