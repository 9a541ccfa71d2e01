/*
 * Erases an owner's review data after explicit confirmation and an optimistic check against the
 * settings revision the caller last saw. All in one transaction, it revokes any active grant,
 * saves the settings as disabled under the next revision, disables unfrozen deliveries and erases
 * the data.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.network.review.dto.ReviewDtos;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.repository.ReviewCoachRepository;
import sollenor.agent.network.review.repository.ReviewRepository;

import java.time.Clock;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ReviewDataService {
    private final ReviewRepository repository;
    private final ReviewCoachRepository coachRepository;
    private final Clock automationClock;

    @Transactional
    public ReviewDtos.EraseResult erase(String owner, ReviewDtos.EraseRequest input) {
        ReviewPolicy.requireOwner(owner);
        if (input == null || !Boolean.TRUE.equals(input.confirmed()) || input.expectedSettingsRevision() < 0) {
            throw new IllegalArgumentException("请明确确认清除复盘摘要与全部目标");
        }
        var old = repository.settings(owner);
        // A stale revision is rejected, so the caller must reload and confirm again.
        if (old.revision() != input.expectedSettingsRevision()) {
            throw new IllegalArgumentException("复盘配置已变化，请刷新后重新确认清除");
        }
        var now = automationClock.instant();
        repository.activeGrant(owner)
                .ifPresent(grant -> repository.revoke(owner, grant.id(), grant.revision(), now));
        var paused = new ReviewModels.Settings(owner, false, old.periods(), old.domains(),
                old.historyDays(), old.dailyLimit(), old.providerId(), old.modelName(), old.fingerprint(),
                old.revision() + 1, now);
        // The old revision is passed so the save is conditional on it; the stored revision becomes
        // old + 1.
        repository.saveSettings(paused, old.revision());
        coachRepository.disableUnfrozenDeliveries(owner);
        var deleted = repository.eraseData(owner);
        // Returns the two counts from eraseData along with the new settings revision.
        return new ReviewDtos.EraseResult(deleted[0], deleted[1], paused.revision());
    }
}
