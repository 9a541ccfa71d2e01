package sollenor.agent.agents.usage;

import org.springframework.stereotype.Component;

/**
 * Estimates how many model tokens a text takes: a CJK character is about one token, other text
 * about four characters a token.
 */
@Component
public class TokenCounter {

    public int count(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int cjk = 0;
        int other = 0;
        for (int codePoint : text.codePoints().toArray()) {
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                cjk++;
            } else {
                other++;
            }
        }
        return cjk + (other + 3) / 4;
    }
}
