/*
 * Keeps one owner's automatic-review settings and their explicit grants, and answers whether
 * automatic review may run. Settings must be saved at least once (revision above 0) before a grant
 * can be made, because a grant copies their scope and model fingerprint at that moment. Saving and
 * revoking pass an expected revision to the repository. findEnabled and the settings view both
 * resolve the model's fingerprint again at read time and hand it to ReviewPolicy.covers together
 * with the active grant.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.network.review.dto.ReviewDtos;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.repository.ReviewCoachRepository;
import sollenor.agent.network.review.repository.ReviewRepository;

import java.time.Clock;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Owns review settings and explicit grants; automatic authorization starts only after confirmation. */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReviewAuthorizationService {
    private final ReviewRepository repository;
    private final ReviewCoachRepository coachRepository;
    private final ReviewModelCatalog models;
    /**
     * Source of every saved and revoked timestamp here, so tests can inject a fixed clock.
     */
    private final Clock automationClock;

    @Transactional(readOnly = true)
    public ReviewDtos.SettingsView settings(String owner) {
        ReviewPolicy.requireOwner(owner);
        return view(repository.settings(owner));
    }

    @Transactional
    public ReviewDtos.SettingsView save(String owner, ReviewDtos.SaveSettings input) {
        ReviewPolicy.requireOwner(owner);
        // A null enabled flag is rejected before unboxing. Revision 0 is allowed because it stands
        // for settings never saved; historyDays must lie in 1–180 and dailyLimit in 1–3.
        if (input == null || input.enabled() == null || input.expectedRevision() < 0
                || input.historyDays() < 1 || input.historyDays() > 180
                || input.dailyLimit() < 1 || input.dailyLimit() > 3) {
            throw new IllegalArgumentException("复盘配置无效，历史窗口为 1–180 天，每日上限为 1–3 次");
        }
        var periods = ReviewPolicy.scope(input.periods(), ReviewPolicy.PERIODS);
        var domains = ReviewPolicy.scope(input.domains(), ReviewPolicy.DOMAINS);
        var old = repository.settings(owner);
        // Null ids become empty strings and are stripped, so the equality checks against the
        // stored values below compare like with like.
        var provider = input.providerId() == null ? "" : input.providerId().strip();
        var model = input.modelName() == null ? "" : input.modelName().strip();
        String fingerprint;
        // A disabled setting with an unchanged model keeps its stored fingerprint without resolving it again.
        if (!input.enabled() && provider.equals(old.providerId())
                && model.equals(old.modelName())) {
            fingerprint = old.fingerprint();
        } else {
            // Enabling, or changing provider or model, always resolves the model again; anything
            // resolve throws propagates and nothing is saved.
            fingerprint = models.resolve(provider, model).fingerprint();
        }
        // The new revision is expected plus one, so saving over revision 3 stores revision 4; the
        // repository receives both the value and the expected revision.
        var value = new ReviewModels.Settings(owner, input.enabled(), periods, domains,
                input.historyDays(), input.dailyLimit(), provider, model, fingerprint,
                input.expectedRevision() + 1, automationClock.instant());
        repository.saveSettings(value, input.expectedRevision());
        return view(value);
    }

    @Transactional
    public ReviewDtos.GrantView grant(String owner, ReviewDtos.GrantRequest input) {
        ReviewPolicy.requireOwner(owner);
        // The confirmation flag must be exactly TRUE, so null counts as unconfirmed, and the
        // client must echo the current policy version.
        if (input == null || !Boolean.TRUE.equals(input.confirmed())
                || !ReviewPolicy.VERSION.equals(input.policyVersion())) {
            throw new IllegalArgumentException("请阅读并明确确认当前自动复盘授权范围");
        }
        var settings = repository.settings(owner);
        // Revision 0 means settings were never saved; any other mismatch means they changed after
        // the user saw them.
        if (settings.revision() == 0 || settings.revision() != input.expectedSettingsRevision()) {
            throw new IllegalArgumentException("复盘配置已变化，请刷新后重新确认授权");
        }
        var model = models.resolve(settings.providerId(), settings.modelName());
        // The stored fingerprint is compared with a fresh resolution, so a model whose identity
        // changed since saving cannot be granted.
        if (!settings.fingerprint().equals(model.fingerprint())) {
            throw new IllegalArgumentException("模型接收方已变化，请先保存配置再重新授权");
        }
        // The grant snapshots the settings' scope, starts ACTIVE at revision 1, and has no
        // revocation time yet.
        var value = new ReviewModels.Grant(UUID.randomUUID().toString(), owner,
                ReviewPolicy.VERSION, settings.periods(), settings.domains(),
                settings.historyDays(), settings.dailyLimit(), settings.fingerprint(),
                "ACTIVE", 1, automationClock.instant(), null);
        repository.insertGrant(value);
        return ReviewDtos.GrantView.from(value);
    }

    @Transactional
    public ReviewDtos.GrantView revoke(String owner, String id, ReviewDtos.RevokeRequest input) {
        ReviewPolicy.requireOwner(owner);
        // Grant revisions start at 1, so anything lower can never match.
        if (input == null || input.expectedRevision() < 1) {
            throw new IllegalArgumentException("授权版本无效");
        }
        repository.revoke(owner, id, input.expectedRevision(), automationClock.instant());
        // Deliveries are disabled after the revoke, in the same transaction.
        coachRepository.disableUnfrozenDeliveries(owner);
        // The grant is re-read so the reply shows its revoked state; an unknown id ends in an
        // exception.
        return repository.grant(owner, id).map(ReviewDtos.GrantView::from)
                .orElseThrow(() -> new IllegalArgumentException("授权不存在"));
    }

    /**
     * Runtime exceptions thrown here do not mark a surrounding transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = RuntimeException.class)
    public Optional<Authorization> findEnabled(String owner) {
        ReviewPolicy.requireOwner(owner);
        var settings = repository.settings(owner);
        var grant = repository.activeGrant(owner).orElse(null);
        // A null grant is passed to covers as well, together with a fingerprint freshly resolved
        // from the settings.
        if (!settings.enabled() || !ReviewPolicy.covers(grant, settings, currentFingerprint(settings))) {
            return Optional.empty();
        }
        return Optional.of(new Authorization(settings, grant));
    }

    @Transactional(readOnly = true, noRollbackFor = RuntimeException.class)
    public Authorization requireEnabled(String owner) {
        return findEnabled(owner)
                .orElseThrow(() -> new IllegalArgumentException("自动复盘未开启、授权失效或模型接收方已变化"));
    }

    private ReviewDtos.SettingsView view(ReviewModels.Settings value) {
        var grant = repository.activeGrant(value.owner()).orElse(null);
        // Active is computed live, so a settings view can show a grant that no longer covers the
        // current model.
        var active = ReviewPolicy.covers(grant, value, currentFingerprint(value));
        return new ReviewDtos.SettingsView(value.enabled(), active, false,
                "FOUNDATION_ONLY", ReviewPolicy.VERSION, value.periods(), value.domains(),
                value.historyDays(), value.dailyLimit(), value.providerId(), value.modelName(),
                value.fingerprint(), value.revision(), grant == null ? null : ReviewDtos.GrantView.from(grant));
    }

    /**
     * Blank ids or a failed resolution both yield an empty fingerprint in place of a real one, so
     * reads do not fail when the model cannot be resolved.
     */
    private String currentFingerprint(ReviewModels.Settings value) {
        if (value.providerId().isBlank() || value.modelName().isBlank()) {
            return "";
        }
        try {
            return models.resolve(value.providerId(), value.modelName()).fingerprint();
        } catch (IllegalArgumentException exception) {
            log.warn("复盘模型身份暂不可用，授权按无效处理");
            return "";
        }
    }

    /** Settings and active grant that together permit automatic review. */
    public record Authorization(ReviewModels.Settings settings, ReviewModels.Grant grant) {}
}
