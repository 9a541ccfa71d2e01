/*
 * Plain records carrying a boolean status pair and a single enabled-flag update body.
 */
package sollenor.agent.network.jev.dto;

public final class JevDtos {
    private JevDtos() {
    }

    public record StatusResponse(boolean enabled, boolean available) {
    }

    public record UpdateEnabledRequest(boolean enabled) {
    }
}
