package sollenor.agent.feishu.service;

import java.util.ArrayList;
import java.util.List;

/** Cuts a reply into pieces that each fit one markdown card. */
public final class FeishuTextChunks {

    /** Characters per card. */
    static final int MAX_CHARS = 4_000;

    private FeishuTextChunks() {
    }

    /**
     * Pieces of at most MAX_CHARS, cut after the last line break inside the limit when there is
     * one; none for null or blank text.
     */
    public static List<String> split(String text) {
        List<String> chunks = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return chunks;
        }
        String rest = text.strip();
        while (rest.length() > MAX_CHARS) {
            int cut = rest.lastIndexOf('\n', MAX_CHARS);
            if (cut <= 0) {
                cut = Character.isHighSurrogate(rest.charAt(MAX_CHARS - 1)) ? MAX_CHARS - 1 : MAX_CHARS;
            }
            chunks.add(rest.substring(0, cut).strip());
            rest = rest.substring(cut).strip();
        }
        chunks.add(rest);
        return chunks;
    }
}
