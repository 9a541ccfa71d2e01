/*
 * Unit checks of PublicImageDownloader's static guards: the URL form it accepts, which resolved
 * addresses count as public, how a resolved address is checked against a given set, and which
 * content types it accepts.
 */
package sollenor.agent.network.material.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.InetAddress;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PublicImageDownloaderTest {

    @Test
    void onlyPublicHttpsNamesAreFetched() {
        assertThat(PublicImageDownloader.validateUrl("https://images.example.org/a.png")).hasHost("images.example.org");
        // The refused forms are plain http, an IPv4 loopback literal, localhost, a non-default
        // port, user info, and an IPv6 loopback literal.
        for (String refused : new String[]{"http://images.example.org/a.png", "https://127.0.0.1/a.png",
                "https://localhost/a.png", "https://images.example.org:8443/a.png", "https://u@images.example.org/a.png",
                "https://[::1]/a.png"}) {
            assertThatThrownBy(() -> PublicImageDownloader.validateUrl(refused)).as(refused)
                    .isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    void resolvedAddressesMustBePublic() throws Exception {
        assertThat(PublicImageDownloader.publicAddress(InetAddress.getByName("93.184.215.14"))).isTrue();
        assertThat(PublicImageDownloader.publicAddress(InetAddress.getByName("2606:4700::1"))).isTrue();
        // Loopback, private, link-local, shared, benchmarking, unique-local and documentation
        // ranges all count as not public.
        for (String local : new String[]{"127.0.0.1", "10.1.2.3", "192.168.0.1", "169.254.1.1", "100.64.0.1",
                "198.18.0.1", "fc00::1", "2001:db8::1", "::1"}) {
            assertThat(PublicImageDownloader.publicAddress(InetAddress.getByName(local))).as(local).isFalse();
        }
        InetAddress fakeIp = InetAddress.getByName("198.18.0.9");
        // The same address is allowed when the set holds a different address, and refused when the
        // set holds the address itself or is empty.
        assertThat(PublicImageDownloader.isAllowedResolvedAddress(fakeIp, Set.of(InetAddress.getByName("198.18.0.1")))).isTrue();
        assertThat(PublicImageDownloader.isAllowedResolvedAddress(fakeIp, Set.of(fakeIp))).isFalse();
        assertThat(PublicImageDownloader.isAllowedResolvedAddress(fakeIp, Set.of())).isFalse();
        // A generic binary type is accepted, while HTML is refused.
        assertThat(PublicImageDownloader.isAcceptableContentType("application/octet-stream")).isTrue();
        assertThat(PublicImageDownloader.isAcceptableContentType("text/html")).isFalse();
    }
}
