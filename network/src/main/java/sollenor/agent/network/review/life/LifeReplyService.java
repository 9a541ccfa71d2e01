/*
 * Records a user's free-text addition to a life review and schedules a rebuilt version of that
 * day's review. The target content is resolved and checked against the current grant and settings
 * revision before anything is stored. When the repository reports the reply as not newly stored,
 * no new version is prepared.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.review.LifeReviewReplyPort;

import java.time.Clock;
import java.util.Comparator;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class LifeReplyService implements LifeReviewReplyPort {
    private final LifeAuthorizationService authorization;
    private final LifeReviewService reviews;
    private final LifeReviewRepository repository;
    private final Clock automationClock;
    @Override
    @Transactional
    public String reply(String owner, String contentId, String replyId, String text) {
        var settings = authorization.require(owner);
        // A null, blank or "latest" id picks the newest version, ordered by day and then version
        // number, among those made under the current grant and settings revision; otherwise the
        // named content is loaded.
        var content = contentId == null || contentId.isBlank() || "latest".equals(contentId)
            ? repository.history(owner).stream()
                .filter(item -> item.grantId().equals(settings.grantId()) && item.settingsRevision() == settings.revision())
                .max(Comparator.comparing(LifeReviewModels.Content::day)
                    .thenComparingInt(LifeReviewModels.Content::version))
                .orElseThrow(() -> new IllegalArgumentException("当前尚无可补充的生活复盘版本"))
            : reviews.requireContent(owner, contentId);
        // The explicit-id path is not filtered by grant, so this check also rejects content from
        // another grant or revision; text must be 1 to 1000 characters.
        if (!content.grantId().equals(settings.grantId()) || content.settingsRevision() != settings.revision() ||
            text == null || text.isBlank() || text.length() > 1000)
            throw new IllegalArgumentException("补充内容或授权版本无效");
        // Reply ids are limited to 1 to 80 letters, digits and hyphens.
        if (replyId == null || !replyId.matches("[a-zA-Z0-9-]{1,80}"))
            throw new IllegalArgumentException("补充内容或授权版本无效");
        // A false result returns an acknowledgement without preparing another version, so such a
        // reply triggers no rebuild.
        if (!repository.reply(owner, replyId, content.id(), text.strip(), automationClock.instant()))
            return "这条补充已经记录，可在桌面查看对应版本。";
        // Uses the day's newest version rather than content's, so a reply to an older version still
        // builds on the latest.
        var latest = repository.latest(owner, content.day()).orElseThrow();
        reviews.prepare(owner, new LifeReviewDtos.Prepare(content.day(), latest.version(), true));
        return "补充已记录，已安排新版本；已发副本保留，不会自动重复发送。";
    }
}
