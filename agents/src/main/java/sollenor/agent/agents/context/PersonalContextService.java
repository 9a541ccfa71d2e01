package sollenor.agent.agents.context;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Whether personal context (profile and remembered experience) may be used in a user's turns. A
 * setting, the same for the one local user.
 */
@Service
public class PersonalContextService {

    private final boolean enabled;

    public PersonalContextService(@Value("${sollenor.personal-context.enabled:true}") boolean enabled) {
        this.enabled = enabled;
    }

    public PersonalContext get(String owner) {
        return new PersonalContext(enabled);
    }

    public record PersonalContext(boolean enabled) {
    }
}
