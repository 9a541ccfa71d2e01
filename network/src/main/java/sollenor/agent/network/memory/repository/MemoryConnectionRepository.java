/*
 * Runs a caller's action inside one database transaction after a dummy update on memory_settings,
 * so memory setting changes take place one after another.
 */
package sollenor.agent.network.memory.repository;

import java.util.function.Supplier;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Repository
public class MemoryConnectionRepository {
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transaction;

    public MemoryConnectionRepository(JdbcTemplate jdbc, PlatformTransactionManager manager) {
        this.jdbc = jdbc;
        transaction = new TransactionTemplate(manager);
    }

    /**
     * Returns whatever the action returns. If the action throws, the transaction template rolls
     * back the dummy update and everything the action wrote.
     */
    public <T> T change(String recipient, Supplier<T> action) {
        return transaction.execute(status -> {
            // no-op write that takes the write lock so concurrent changes run one after another
            jdbc.update("UPDATE memory_settings SET version=version");
            return action.get();
        });
    }
}
