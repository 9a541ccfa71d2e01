/*
 * Unit checks of the static input rules used by the desktop control service and tool, covering
 * both accepted inputs and refused ones.
 */
package sollenor.agent.network.desktop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class DesktopRulesTest {

    @Test
    void sessionScopesKeepSafeCharactersOnly() {
        // Each character outside the kept set, here the space and the slash, becomes an
        // underscore, and "chat-" is put in front.
        assertThat(DesktopControlService.sanitizeSessionScope("ab c/1")).isEqualTo("chat-ab_c_1");
        // Sixty characters are cut to 48 before the prefix is added.
        assertThat(DesktopControlService.sanitizeSessionScope("x".repeat(60))).isEqualTo("chat-" + "x".repeat(48));
        // Blank input yields null rather than a bare prefix.
        assertThat(DesktopControlService.sanitizeSessionScope(" ")).isNull();
    }

    @Test
    void onlyHttpAddressesAreOpened() {
        // An address with no scheme gets https in front.
        assertThat(DesktopControlTool.validateHttpUrl("example.org/a?b=1")).isEqualTo("https://example.org/a?b=1");
        // Non-ASCII path characters come back percent-encoded as UTF-8 bytes.
        assertThat(DesktopControlTool.validateHttpUrl("http://example.org/路")).isEqualTo("http://example.org/%E8%B7%AF");
        // Non-HTTP schemes are refused with IllegalArgumentException.
        assertThatThrownBy(() -> DesktopControlTool.validateHttpUrl("javascript:alert(1)"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> DesktopControlTool.validateHttpUrl("file:///etc/passwd"))
                .isInstanceOf(IllegalArgumentException.class);
        // A bare host address gains a trailing slash and a space, while text that is not an
        // address is passed through unchanged.
        assertThat(DesktopControlTool.preventBrowserOmniboxAutocomplete("https://chatgpt.com")).isEqualTo("https://chatgpt.com/ ");
        assertThat(DesktopControlTool.preventBrowserOmniboxAutocomplete("hello world")).isEqualTo("hello world");
    }
}
