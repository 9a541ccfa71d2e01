/*
 * Binds the sollenor.memory.hindsight configuration keys: a probe switch, a service endpoint and
 * an access token, both empty by default, with toString hiding endpoint and token.
 */
package sollenor.agent.network.memory.client;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "sollenor.memory.hindsight")
public class HindsightConnectionProperties {

    private boolean probeEnabled;

    private String endpoint = "";

    private String token = "";

    @Override
    public String toString() {
        return "HindsightConnectionProperties{endpoint=redacted,token=redacted}";
    }
}
