package sollenor.agent.agents.memory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

/**
 * What text may become or come back as memory: plain text of 1 to 4000 characters, with no code
 * block, control character, private key or access token in it.
 */
public final class MemorySourcePolicy {

    private static final Pattern EXCLUDED = Pattern.compile(
            "```|-----BEGIN [A-Z ]*PRIVATE KEY|\\b(sk|ghp|xox[abp])[-_][A-Za-z0-9_-]{16,}|[\\p{Cntrl}&&[^\\n\\r\\t]]");

    private MemorySourcePolicy() {
    }

    /** SHA-256 as 64 lowercase hex digits. */
    public static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("系统缺少摘要算法", exception);
        }
    }

    public static boolean eligibleText(String value) {
        return value != null && !value.isBlank() && value.length() <= 4000 && !EXCLUDED.matcher(value).find();
    }
}
