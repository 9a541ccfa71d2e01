/*
 * Holds the iOS push state in memory and mirrors every change to one JSON file under the storage
 * root. The constructor reads the file once. load returns the cached state, and each mutator
 * builds a new PushState from the cached one and hands it to save. save writes the file before
 * replacing the cache. All public methods synchronize on the store, so read-modify-write steps
 * never interleave.
 */
package sollenor.agent.network.push;

import sollenor.agent.agents.storage.AgentStorageProperties;
import sollenor.agent.agents.storage.JsonFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.stereotype.Component;

/**
 * Keeps the push state (APNs config, devices, notices) in {@code <storage root>/push/state.json}.
 * The private key is write-only in the config's JSON, so the file carries it beside the state.
 */
@Component
public class IosPushStore {

    /**
     * On-disk shape: the state as its own JSON produces it, plus the private key in a separate
     * field so the key survives the round trip.
     */
    private record Stored(IosPushModels.PushState state, String privateKeyPem) {
    }

    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());

    private final Path file;
    /**
     * Cached copy that load returns; it changes only inside save, after the file write succeeded.
     */
    private IosPushModels.PushState state;

    public IosPushStore(AgentStorageProperties storage) throws IOException {
        this.file = storage.getRootDirectory().resolve("push").resolve("state.json");
        if (Files.exists(file)) {
            // A file that cannot be read or parsed throws from the constructor, so the component
            // is not created.
            Stored stored = JSON.readValue(file.toFile(), Stored.class);
            IosPushModels.ApnsConfig storedConfig = stored.state().apnsConfig();
            // The key comes from the side field and is put back into the config; devices and
            // notices are taken over as read.
            this.state = new IosPushModels.PushState(
                    new IosPushModels.ApnsConfig(storedConfig.enabled(), storedConfig.teamId(), storedConfig.keyId(), storedConfig.bundleId(), stored.privateKeyPem(), storedConfig.sandbox()),
                    stored.state().devices(),
                    stored.state().notices());
        } else {
            this.state = IosPushModels.PushState.defaults();
        }
    }

    public synchronized IosPushModels.PushState load() {
        return state;
    }

    /**
     * Write before assign: if JsonFiles.write throws, the cached state stays as it was, so memory
     * never runs ahead of the file.
     */
    public synchronized void save(IosPushModels.PushState next) {
        try {
            JsonFiles.write(JSON, file, new Stored(next, next.apnsConfig().privateKeyPem()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        state = next;
    }

    /**
     * Any entry with the same owner and device id is dropped first, so re-registering replaces it
     * and moves it to the end of the list; a new pair is simply appended.
     */
    public synchronized void upsertDevice(IosPushModels.DeviceRegistration device) {
        List<IosPushModels.DeviceRegistration> devices = new ArrayList<>(state.devices().stream()
                .filter(d -> !(d.ownerId().equals(device.ownerId()) && d.deviceId().equals(device.deviceId())))
                .toList());
        devices.add(device);
        save(new IosPushModels.PushState(state.apnsConfig(), devices, state.notices()));
    }

    public synchronized void removeDevice(String ownerId, String deviceId) {
        save(new IosPushModels.PushState(state.apnsConfig(), state.devices().stream()
                .filter(d -> !(d.ownerId().equals(ownerId) && d.deviceId().equals(deviceId)))
                .toList(), state.notices()));
    }

    /** Drops every device registered with a token APNs refused. */
    public synchronized void removeInvalidToken(String deviceToken) {
        // Unlike removeDevice, this matches on the token alone, so entries of any owner with that
        // token are removed.
        save(new IosPushModels.PushState(state.apnsConfig(), state.devices().stream()
                .filter(d -> !d.deviceToken().equals(deviceToken))
                .toList(), state.notices()));
    }

    public synchronized void appendNotice(IosPushModels.IosNotice notice) {
        List<IosPushModels.IosNotice> notices = new ArrayList<>(state.notices());
        notices.add(notice);
        save(new IosPushModels.PushState(state.apnsConfig(), state.devices(), notices));
    }

    public synchronized void acknowledgeNotice(String ownerId, String noticeId) {
        updateNotice(ownerId, noticeId, n -> n.withAcknowledged(true));
    }

    public synchronized void updateNoticeApnsStatus(String ownerId, String noticeId, String status) {
        updateNotice(ownerId, noticeId, n -> n.withApnsStatus(status));
    }

    public synchronized void clearNoticesForOwner(String owner) {
        save(new IosPushModels.PushState(state.apnsConfig(), state.devices(), state.notices().stream()
                .filter(n -> !n.ownerId().equals(owner))
                .toList()));
    }

    /**
     * Not synchronized itself; it relies on the lock its two public callers already hold. Only a
     * notice whose owner and id both match is changed. With no match the list is unchanged, but
     * the file is still rewritten.
     */
    private void updateNotice(String ownerId, String noticeId, UnaryOperator<IosPushModels.IosNotice> change) {
        save(new IosPushModels.PushState(state.apnsConfig(), state.devices(), state.notices().stream()
                .map(n -> n.ownerId().equals(ownerId) && noticeId.equals(n.id()) ? change.apply(n) : n)
                .toList()));
    }
}
