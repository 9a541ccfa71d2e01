package sollenor.agent.agents.identity;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The one local user of this backend. A setting, so it answers in worker threads as well as in
 * requests.
 */
@Component
public class CurrentUserProvider {

    private final String userId;

    public CurrentUserProvider(@Value("${sollenor.user.id:local}") String userId) {
        this.userId = userId;
    }

    public String currentUserId() {
        return userId;
    }
}
