/*
 * Static rules shared by review data authorization. They validate the owner and the chosen scopes,
 * turn scope sets into a sorted comma string and back, and hash text into a SHA-256 hex
 * fingerprint. `covers` then decides whether a stored grant still authorizes the current settings,
 * comparing each against the current fingerprint.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.network.review.model.ReviewModels;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;

/**
 * 复盘数据授权前后共同遵守的边界。
 */
public final class ReviewPolicy {
    public static final String VERSION = "report-review-v1";
    public static final Set<String> PERIODS = Set.of("DAILY_REPORT", "WEEKLY_REPORT", "MONTHLY_REPORT");
    public static final Set<String> DOMAINS = Set.of("FINANCE", "TODO", "STUDY");

    private ReviewPolicy() {
    }

    public static void requireOwner(String owner) {
        // Null, blank, or longer than 128 characters is rejected.
        if (owner == null || owner.isBlank() || owner.length() > 128) {
            throw new IllegalArgumentException("用户标识无效");
        }
    }

    public static Set<String> scope(Set<String> value, Set<String> allowed) {
        // A null or empty selection fails, as does any value outside `allowed`; the result is an
        // immutable copy.
        if (value == null || value.isEmpty() || !allowed.containsAll(value)) {
            throw new IllegalArgumentException("请选择有效的复盘周期和数据范围");
        }
        return Set.copyOf(value);
    }

    public static String encode(Set<String> values) {
        return String.join(",", new TreeSet<>(values));
    }

    public static Set<String> decode(String value) {
        // This is the inverse of `encode`, and repeated items collapse into one set element.
        return Set.copyOf(Arrays.asList(value.split(",")));
    }

    public static boolean covers(
            ReviewModels.Grant grant,
            ReviewModels.Settings settings,
            String currentFingerprint) {
        // The grant must be active, be under the current `VERSION`, and belong to the same owner,
        // with both fingerprints equal to the current one. Its scope must also be at least the
        // settings' scope: a grant of 30 history days covers settings of 7 but not 90.
        return grant != null
                && "ACTIVE".equals(grant.state())
                && VERSION.equals(grant.policyVersion())
                && grant.owner().equals(settings.owner())
                && grant.fingerprint().equals(currentFingerprint)
                && settings.fingerprint().equals(currentFingerprint)
                && grant.periods().containsAll(settings.periods())
                && grant.domains().containsAll(settings.domains())
                && grant.historyDays() >= settings.historyDays()
                && grant.dailyLimit() >= settings.dailyLimit();
    }

    public static String fingerprint(String text) {
        try {
            // `HexFormat.of()` writes lowercase hex, so the result is always 64 characters.
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("系统不支持 SHA-256", exception);
        }
    }
}
