package sollenor.agent.network.usage.repository;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Token usage rows; chat usage is the one category a factory reset clears.
 */
@Repository
@RequiredArgsConstructor
public class TokenUsageRepository {
    private final JdbcTemplate jdbcTemplate;

    public void resetChat(String owner) {
        jdbcTemplate.update("DELETE FROM token_usage WHERE owner_id = ? AND category = 'CHAT'", owner);
    }
}
