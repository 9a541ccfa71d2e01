/*
 * Builds the goal and feedback materials a life review is written from, then later checks that
 * those saved materials still match the user's current data. collect caps each kind by a token
 * budget: 300 for goals and 500 for feedback. verify rebuilds each goal and feedback text and
 * throws when it differs.
 */
package sollenor.agent.network.review.life;

import sollenor.agent.agents.usage.TokenCounter;
import sollenor.agent.network.review.service.ReviewGoalService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LifePersonalMaterialService {
    private final ReviewGoalService goals;
    private final LifeReviewRepository repository;
    private final TokenCounter counter;
    public List<LifeReviewModels.Material> collect(LifeReviewModels.Settings settings, Instant cutoff) {
        // Without the GOALS source nothing is gathered, and verify then returns early on the
        // resulting empty list.
        if (!settings.sources().contains("GOALS")) return List.of();
        List<LifeReviewModels.Material> result = new ArrayList<>();
        int goalTokens = 0;
        int feedbackTokens = 0;
        // The three-goal cap applies before the cutoff and budget checks, so a skipped goal is not
        // replaced by a fourth.
        for (var goal : goals.list(settings.owner()).stream().filter(v -> v.state().equals("ACTIVE")).limit(3).toList()) {
            var text = "用户明确目标：" + goal.title() + "；约束：" + goal.constraintText() +
                "；衡量：" + goal.successCriterion();
            // Each item costs a flat 80 tokens on top of its text. For example, goals of 150, 100
            // and 10 text tokens cost 230, 180 and 90, so only the first fits within 300.
            var tokens = counter.count(text) + 80;
            if (goalTokens + tokens <= 300 && !goal.updatedAt().isAfter(cutoff)) {
                goalTokens += tokens;
                result.add(new LifeReviewModels.Material("goal-" + goal.id(),
                    "USER_GOAL", goal.id(), goal.updatedAt().toString(), text, false));
            }
        }
        // Feedback is drawn from the historyDays window ending at the cutoff and fills its own
        // budget.
        for (var material : repository.feedbackMaterials(settings.owner(),
            cutoff.minus(Duration.ofDays(settings.historyDays())), cutoff)) {
            var tokens = counter.count(material.text()) + 80;
            if (feedbackTokens + tokens <= 500) {
                feedbackTokens += tokens;
                result.add(material);
            }
        }
        return List.copyOf(result);
    }
    public void verify(LifeReviewModels.Settings settings, List<LifeReviewModels.Material> values) {
        if (values.stream().noneMatch(m -> m.kind().equals("USER_GOAL") || m.kind().equals("USER_FEEDBACK")))
            return;
        // Every active goal is checked here, not just the first three, and the text must match
        // collect's wording exactly.
        var current = goals.list(settings.owner()).stream().filter(v -> v.state().equals("ACTIVE")).toList();
        var candidates = repository.candidates(settings.owner());
        for (var material : values) {
            if (material.kind().equals("USER_GOAL") && current.stream().noneMatch(g -> g.id().equals(material.sourceId()) &&
                material.text().equals("用户明确目标：" + g.title() + "；约束：" + g.constraintText() +
                    "；衡量：" + g.successCriterion()))) throw new IllegalArgumentException("用户复盘目标已变化");
            // The text must equal the candidate's current feedback in this wording, so newer
            // feedback invalidates the material.
            if (material.kind().equals("USER_FEEDBACK") && candidates.stream().noneMatch(c -> c.id().equals(material.sourceId()) &&
                material.text().equals("用户对主动主题 " + c.topic() + " 的明确反馈：" + c.feedback())))
                throw new IllegalArgumentException("用户复盘反馈已变化");
        }
    }
}
