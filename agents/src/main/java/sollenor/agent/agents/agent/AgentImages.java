/*
 * Checks raw image bytes before they go to a model: it refuses null, empty and over-limit input,
 * then picks the media type from the file's leading signature bytes and throws
 * IllegalArgumentException for any other format.
 */
package sollenor.agent.agents.agent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Recognises the images a model accepts: PNG, JPEG, WebP and GIF of at most 10 MiB.
 */
public final class AgentImages {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; an image of exactly that size passes, because the check
     * is strictly greater-than.
     */
    public static final int MAX_BYTES = 10 * 1024 * 1024;

    private AgentImages() {
    }

    public static AgentImageAttachment parse(byte[] data) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("图片为空");
        }
        if (data.length > MAX_BYTES) {
            throw new IllegalArgumentException("单张图片不能超过 10 MiB");
        }
        return new AgentImageAttachment(mediaType(data), data);
    }

    private static String mediaType(byte[] data) {
        // Signatures are tried in order: PNG's eight bytes, JPEG's FF D8 FF, GIF87a or GIF89a,
        // then WebP, which needs RIFF at offset 0 and WEBP at offset 8, skipping the four size
        // bytes between them.
        if (starts(data, 0, new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'})) {
            return "image/png";
        }
        if (starts(data, 0, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF})) {
            return "image/jpeg";
        }
        if (starts(data, 0, "GIF87a".getBytes(StandardCharsets.US_ASCII))
                || starts(data, 0, "GIF89a".getBytes(StandardCharsets.US_ASCII))) {
            return "image/gif";
        }
        if (starts(data, 0, "RIFF".getBytes(StandardCharsets.US_ASCII))
                && starts(data, 8, "WEBP".getBytes(StandardCharsets.US_ASCII))) {
            return "image/webp";
        }
        throw new IllegalArgumentException("仅支持 PNG、JPEG、WebP 或 GIF 图片");
    }

    /**
     * The length guard runs first, so a 5-byte input tested against the 8-byte PNG prefix answers
     * false instead of letting the ranged Arrays.equals throw.
     */
    private static boolean starts(byte[] data, int offset, byte[] prefix) {
        return data.length >= offset + prefix.length
                && Arrays.equals(data, offset, offset + prefix.length, prefix, 0, prefix.length);
    }
}
