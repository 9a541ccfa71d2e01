/*
 * Reset step registered as "review" that clears one user's review state in a single transaction.
 * It revokes the active grant if there is one, turns the settings off if they are enabled, and
 * then resets coach personalization. Every write uses one timestamp from the injected clock.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.agents.reset.ResetParticipant;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.repository.ReviewCoachRepository;
import sollenor.agent.network.review.repository.ReviewRepository;

import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 重置复盘个人数据：撤销当前授权并停用复盘设置。
 */
@Component
@RequiredArgsConstructor
public class ReviewResetParticipant implements ResetParticipant {
    private final ReviewRepository repository;
    private final ReviewCoachRepository coach;
    private final Clock automationClock;

    @Override
    public String id() {
        return "review";
    }

    @Override
    @Transactional
    public void clean(String owner) {
        // A single instant stamps both the revocation and the settings update.
        Instant now = automationClock.instant();
        // The grant's revision just read is passed on, so the repository revokes against the
        // version seen here.
        repository.activeGrant(owner).ifPresent(grant -> repository.revoke(
                owner,
                grant.id(),
                grant.revision(),
                now));
        ReviewModels.Settings old = repository.settings(owner);
        // Settings that are already off are left alone. Otherwise every scope field is kept, the
        // revision goes up by one, and the old revision is passed as the expected value.
        if (old.enabled()) {
            repository.saveSettings(new ReviewModels.Settings(
                    owner,
                    false,
                    old.periods(),
                    old.domains(),
                    old.historyDays(),
                    old.dailyLimit(),
                    old.providerId(),
                    old.modelName(),
                    old.fingerprint(),
                    old.revision() + 1,
                    now), old.revision());
        }
        // This runs even when there was no grant and the settings were already off.
        coach.resetPersonalization(owner);
    }
}
