package sollenor.agent.network;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

import com.zaxxer.hikari.HikariDataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Starts the local backend: one application context over every part under {@code sollenor.agent}.
 */
@SpringBootApplication(scanBasePackages = "sollenor.agent")
public class AgentApplication {

    public static void main(String[] args) {
        SpringApplication.run(AgentApplication.class, args);
    }

    /**
     * The SQLite file lives under the storage root, which may not exist yet on a new machine. The
     * {@code spring.datasource.hikari.*} settings (SQLite pragmas among them) apply to this pool.
     */
    @Bean
    @ConfigurationProperties("spring.datasource.hikari")
    public HikariDataSource dataSource(DataSourceProperties properties) throws IOException {
        Path parent = Path.of(properties.getUrl().substring("jdbc:sqlite:".length())).toAbsolutePath().getParent();
        Files.createDirectories(parent);
        return properties.initializeDataSourceBuilder().type(HikariDataSource.class).build();
    }

    @Bean
    public Clock automationClock() {
        return Clock.systemDefaultZone();
    }
}
