/*
 * Caps the body size of any request read into AgentChatRequest by checking the declared
 * Content-Length before reading and by counting bytes while the body is read. The read is cut off
 * once the count passes the cap, so a body that under-declares or omits its length still stops
 * there. Either check throws ChatRequestTooLarge, which the handler in this class answers with
 * status 413.
 */
package sollenor.agent.network.controller;

import sollenor.agent.network.chat.dto.AgentChatRequest;
import sollenor.agent.network.common.Result;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

@RestControllerAdvice
public class ChatRequestSizeAdvice extends RequestBodyAdviceAdapter {

    /**
     * 17 MiB, that is 17,825,792 bytes; consumed plus one still fits in an int.
     */
    public static final int MAX_REQUEST_BYTES = 17 * 1024 * 1024;

    @Override
    public boolean supports(MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Only exact AgentChatRequest targets are wrapped, and other request bodies pass through
        // unchanged.
        return targetType == AgentChatRequest.class;
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage message, MethodParameter parameter, Type targetType,
                                           Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        // An unknown length gives a negative value here and passes, leaving the counting stream to
        // enforce the cap.
        if (message.getHeaders().getContentLength() > MAX_REQUEST_BYTES) {
            throw new ChatRequestTooLarge();
        }
        // Wrapping the body means the converter reads through this counter instead of the raw
        // stream.
        InputStream limited = new FilterInputStream(message.getBody()) {
            private int consumed;

            private void count(int size) {
                // End-of-stream (-1) and zero-byte reads are ignored, so only real bytes add to
                // the count.
                if (size > 0 && (consumed += size) > MAX_REQUEST_BYTES) {
                    throw new ChatRequestTooLarge();
                }
            }

            @Override
            public int read() throws IOException {
                int value = in.read();
                // A single byte counts as 1, but -1 at end of stream counts as nothing.
                count(value < 0 ? 0 : 1);
                return value;
            }

            // Reads at most one byte past the limit so an oversized body is detected.
            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                // With 10 bytes left and length 8192, min(8192, 11) reads 11 bytes, giving
                // consumed = MAX + 1, which throws.
                int size = in.read(bytes, offset, Math.min(length, MAX_REQUEST_BYTES - consumed + 1));
                count(size);
                return size;
            }

            @Override
            public long skip(long count) throws IOException {
                long skipped = in.skip(Math.min(count, MAX_REQUEST_BYTES - consumed + 1L));
                // The int cast cannot overflow because skipped is bounded by the remaining
                // allowance plus one.
                count((int) skipped);
                return skipped;
            }
        };
        // The headers are passed through, and only the body is swapped for the counting stream.
        return new HttpInputMessage() {
            @Override public InputStream getBody() { return limited; }
            @Override public HttpHeaders getHeaders() { return message.getHeaders(); }
        };
    }

    @ExceptionHandler(ChatRequestTooLarge.class)
    public ResponseEntity<Result<Void>> tooLarge() {
        return ResponseEntity.status(413).body(Result.error(413, "聊天请求过大，每轮图片总大小不能超过 12 MiB"));
    }

    /**
     * Unchecked, so it can be thrown from the stream's read methods, which only declare
     * IOException.
     */
    public static final class ChatRequestTooLarge extends RuntimeException {
        public ChatRequestTooLarge() { super("聊天请求超过 17 MiB 上限"); }
    }
}
