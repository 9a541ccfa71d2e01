/*
 * Maps the services' exceptions to responses whose HTTP status equals the code inside the
 * Result.error body, with the exception message as the message and no data.
 * IllegalArgumentException gives 400 and IllegalStateException gives 409. The three
 * request-specific exceptions carry their own status.
 */
package sollenor.agent.network.common;

import sollenor.agent.agents.reset.ResetBlockedException;
import sollenor.agent.network.memory.service.MemoryRequestException;
import sollenor.agent.network.reset.service.ResetRequestException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns the exceptions the services throw into {@link Result#error} with their HTTP status.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Validation failures, such as AutomationService.create rejecting a title, kind, zone or time,
     * end up here.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Result<Void>> badRequest(IllegalArgumentException e) {
        return error(400, e.getMessage());
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Result<Void>> conflict(IllegalStateException e) {
        return error(409, e.getMessage());
    }

    @ExceptionHandler(ResetRequestException.class)
    public ResponseEntity<Result<Void>> reset(ResetRequestException e) {
        return error(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(MemoryRequestException.class)
    public ResponseEntity<Result<Void>> memory(MemoryRequestException e) {
        return error(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(ResetBlockedException.class)
    public ResponseEntity<Result<Void>> blocked(ResetBlockedException e) {
        return error(e.getStatus(), e.getMessage());
    }

    /**
     * The same number becomes the response status and the body code, so the two always agree.
     */
    private static ResponseEntity<Result<Void>> error(int status, String message) {
        return ResponseEntity.status(status).body(Result.error(status, message));
    }
}
