/*
 * Lists and saves an owner's review goals with optimistic revision checks and quotas. save
 * validates the state and revision, normalises the text fields, and loads the existing goal when
 * an id is given. It enforces a limit of 100 goals on creation and 3 active goals on activation,
 * then writes the goal with its revision raised by one and returns the written value.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.network.review.dto.ReviewDtos;
import sollenor.agent.network.review.model.ReviewModels;
import sollenor.agent.network.review.repository.ReviewRepository;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
/**
 * Goal CRUD：乐观版本校验与有效目标配额。
 *
 * <p>expectedRevision=0 表示首次插入；更新时必须严格等于当前 revision。
 */
public class ReviewGoalService {
    private final ReviewRepository repository;
    private final Clock automationClock;

    @Transactional(readOnly = true)
    public List<ReviewDtos.GoalView> list(String owner) {
        ReviewPolicy.requireOwner(owner);
        return repository.goals(owner).stream().map(ReviewDtos.GoalView::from).toList();
    }

    @Transactional
    public ReviewDtos.GoalView save(String owner, String id, ReviewDtos.SaveGoal input) {
        ReviewPolicy.requireOwner(owner);
        if(input == null || input.expectedRevision() < 0 || !Set.of("ACTIVE", "ARCHIVED").contains(input.state() == null ? "" : input.state())) {
            throw new IllegalArgumentException("目标状态或版本无效");
        }
        // Each field is stripped before its length check, so surrounding whitespace does not count
        // toward the 200, 500 or 300 character limits.
        String title = text(input.title(), 200), constraint = text(input.constraintText(), 500), criterion = text(input.successCriterion(), 300);
        if(title.isBlank()) {
            throw new IllegalArgumentException("请输入目标名称");
        }
        // A null id creates a new goal; a non-null id not found for this owner fails and creates
        // nothing.
        ReviewModels.Goal old = id == null ? null : repository.goal(owner, id).orElseThrow(() -> new IllegalArgumentException("目标不存在"));
        if((old == null && input.expectedRevision() != 0) || (old != null && old.revision() != input.expectedRevision())) {
            throw new IllegalArgumentException("目标已变化，请刷新后重试");
        }
        // The 100 limit counts every goal returned by goals and applies only when creating.
        if(old == null && repository.goals(owner).size() >= 100) {
            throw new IllegalArgumentException("最多保留 100 个目标");
        }
        // 仅在目标转为 ACTIVE 时占用有效目标配额。
        if("ACTIVE".equals(input.state()) && (old == null || !"ACTIVE".equals(old.state())) && repository.activeGoalCount(owner) >= 3) {
            throw new IllegalArgumentException("最多同时保留 3 个有效目标，请先归档旧目标");
        }
        Instant now = automationClock.instant();
        // Example: saving with expectedRevision 2 writes revision 3, and a new goal starts at 1;
        // on update the id and createdAt are kept from the old goal.
        ReviewModels.Goal value = new ReviewModels.Goal(old == null ? UUID.randomUUID().toString() : old.id(), owner, title, constraint, criterion, input.state(), input.expectedRevision() + 1, old == null ? now : old.createdAt(), now);
        repository.saveGoal(value, input.expectedRevision(), old == null);
        // The view is built from the value just written, not read back from the repository.
        return ReviewDtos.GoalView.from(value);
    }

    private String text(String value, int limit) {
        String result = value == null ? "" : value.strip();
        // A NUL character anywhere is rejected in the same way as over-length text.
        if(result.length() > limit || result.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("目标内容过长或含无效字符");
        }
        return result;
    }
}
