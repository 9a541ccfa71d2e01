package sollenor.agent.network.push;

import static org.assertj.core.api.Assertions.assertThat;

import sollenor.agent.agents.storage.AgentStorageProperties;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IosPushStoreTest {

    @TempDir
    Path root;

    @Test
    void stateSurvivesAReloadWithThePrivateKey() throws Exception {
        IosPushModels.PushState state = new IosPushModels.PushState(
                new IosPushModels.ApnsConfig(true, "T", "K", "app.test", "-----BEGIN PRIVATE KEY-----\nabc\n-----END PRIVATE KEY-----", false),
                List.of(new IosPushModels.DeviceRegistration("local", "phone", "a1b2", IosPushModels.ApnsEnvironment.PRODUCTION,
                        "1.0", true, false, true, Instant.parse("2025-01-02T03:04:05.123Z"))),
                List.of(new IosPushModels.IosNotice("n1", "local", IosPushModels.PushCategory.SIGNAL, "k", "t", "b", "s", "chat",
                        Instant.parse("2025-01-02T03:04:06Z"), true, "SENT")));
        new IosPushStore(new AgentStorageProperties(root)).save(state);

        IosPushModels.PushState reloaded = new IosPushStore(new AgentStorageProperties(root)).load();
        assertThat(reloaded).isEqualTo(state);
        assertThat(reloaded.apnsConfig().configured()).isTrue();
    }
}
