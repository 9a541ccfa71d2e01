/*
 * On a reset, clears one owner's pending notices from IosPushStore while keeping the APNs config
 * and device registrations, then publishes a null event to that owner's stream.
 */
package sollenor.agent.network.push;

import sollenor.agent.agents.reset.ResetParticipant;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 重置时清空待投递主动通知，保留 APNs 凭据与设备登记。
 */
@Component
@RequiredArgsConstructor
public class IosPushResetParticipant implements ResetParticipant {

    private final IosPushStore store;
    private final IosPushStreamService streamService;

    @Override
    public String id() {
        return "ios-push";
    }

    @Override
    public String scopeVersion(String owner) {
        // The same scope string is returned for every owner.
        return "ios-push-v1";
    }

    @Override
    public List<String> additionalDeletes(String owner) {
        return List.of("iOS 主动通知待投递队列（保留 APNs 凭据与设备登记）");
    }

    @Override
    public void clean(String owner) {
        store.clearNoticesForOwner(owner);
        // Publishing runs only after the store is cleared, so the stream update follows the
        // removal.
        streamService.publish(owner, null);
    }
}
