package sollenor.agent.agents.review;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Fingerprint of a model connection: a grant stays valid only while provider, model, vendor type,
 * protocol and endpoint are unchanged.
 */
public final class ReviewConnectionIdentity {
    private ReviewConnectionIdentity() {
    }

    /** SHA-256 hex; type and protocol are compared trimmed and in lower case. */
    public static String fingerprint(String providerId, String modelName, String type, String protocol, String baseUrl) {
        String identity = String.join("\n", text(providerId), text(modelName),
                text(type).toLowerCase(Locale.ROOT), text(protocol).toLowerCase(Locale.ROOT), text(baseUrl));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("系统不支持 SHA-256", exception);
        }
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }
}
