/*
 * Exposes the long-term review feature over HTTP under /agent/reviews as thin calls into six
 * services: authorization for settings and grants, facts for snapshot capture and reads, data for
 * erasure, coach for AI previews and history, memory for action feedback and observation
 * corrections, and goals. Each handler gets the caller's id from CurrentUserProvider and passes it
 * as the first argument, so the acting user is never read from the request body or path. Each
 * result is wrapped in Result.success. No handler catches exceptions, so a service failure leaves
 * the method without building a Result.
 */
package sollenor.agent.network.review.controller;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;
import sollenor.agent.network.review.dto.ReviewCoachDtos;
import sollenor.agent.network.review.dto.ReviewDtos;
import sollenor.agent.network.review.dto.ReviewMemoryDtos;
import sollenor.agent.network.review.service.ReviewAuthorizationService;
import sollenor.agent.network.review.service.ReviewCoachService;
import sollenor.agent.network.review.service.ReviewDataService;
import sollenor.agent.network.review.service.ReviewFactService;
import sollenor.agent.network.review.service.ReviewGoalService;
import sollenor.agent.network.review.service.ReviewMemoryService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/agent/reviews")
@RequiredArgsConstructor
public class ReviewController {
    /**
     * Supplies the calling user's id to every endpoint. All seven fields are final and are filled
     * by the constructor that Lombok generates for required arguments.
     */
    private final CurrentUserProvider user;
    private final ReviewAuthorizationService authorization;
    private final ReviewFactService facts;
    private final ReviewGoalService goals;
    private final ReviewDataService data;
    private final ReviewCoachService coach;
    private final ReviewMemoryService memory;

    @ApiLog("查询长期复盘设置")
    @GetMapping("/settings")
    public Result<ReviewDtos.SettingsView> settings() {
        return Result.success(authorization.settings(user.currentUserId()));
    }

    /**
     * Shares its name with the GET handler above, and Spring tells the two apart by HTTP method.
     * This one takes a SaveSettings body and hands it to the service unchanged.
     */
    @ApiLog("保存长期复盘设置")
    @PutMapping("/settings")
    public Result<ReviewDtos.SettingsView> settings(@RequestBody ReviewDtos.SaveSettings input) {
        return Result.success(authorization.save(user.currentUserId(), input));
    }

    @ApiLog("明确授予长期复盘权限")
    @PostMapping("/grants")
    public Result<ReviewDtos.GrantView> grant(@RequestBody ReviewDtos.GrantRequest input) {
        return Result.success(authorization.grant(user.currentUserId(), input));
    }

    @ApiLog("撤销长期复盘权限")
    @PostMapping("/grants/{id}/revoke")
    public Result<ReviewDtos.GrantView> revoke(@PathVariable String id, @RequestBody ReviewDtos.RevokeRequest input) {
        return Result.success(authorization.revoke(user.currentUserId(), id, input));
    }

    @ApiLog("采集授权范围内的历史事实摘要")
    @PostMapping("/facts/capture")
    public Result<ReviewDtos.SnapshotView> capture(@RequestBody ReviewDtos.CaptureRequest input) {
        return Result.success(facts.capture(user.currentUserId(), input));
    }

    @ApiLog("查询复盘历史事实摘要")
    @GetMapping("/facts")
    public Result<List<ReviewDtos.SnapshotSummaryView>> facts(@RequestParam(defaultValue = "20") int limit) {
        return Result.success(facts.list(user.currentUserId(), limit));
    }

    @ApiLog("读取复盘事实摘要")
    @GetMapping("/facts/{id}")
    public Result<ReviewDtos.SnapshotView> fact(@PathVariable String id) {
        return Result.success(facts.get(user.currentUserId(), id));
    }

    @ApiLog("清除复盘摘要和目标并撤销授权")
    @PostMapping("/erase")
    public Result<ReviewDtos.EraseResult> erase(@RequestBody ReviewDtos.EraseRequest input) {
        return Result.success(data.erase(user.currentUserId(), input));
    }

    @ApiLog("明确确认后生成一次 AI 复盘预览")
    @PostMapping("/preview")
    public Result<ReviewCoachDtos.ReviewView> preview(@RequestBody ReviewCoachDtos.PreviewRequest input) {
        return Result.success(coach.preview(user.currentUserId(), input));
    }

    @ApiLog("查询长期复盘历史")
    @GetMapping
    public Result<List<ReviewCoachDtos.ReviewSummary>> history(@RequestParam(defaultValue = "20") int limit) {
        return Result.success(coach.history(user.currentUserId(), limit));
    }

    @ApiLog("读取长期复盘结果与依据")
    @GetMapping("/{id}")
    public Result<ReviewCoachDtos.ReviewView> review(@PathVariable String id) {
        return Result.success(coach.get(user.currentUserId(), id));
    }

    @ApiLog("查询复盘建议与候选观察")
    @GetMapping("/memory")
    public Result<ReviewMemoryDtos.MemoryView> memory() {
        // Inside this method, memory refers to the field and not the method, because Java keeps
        // field and method names apart; the same holds for facts and goals.
        return Result.success(memory.list(user.currentUserId()));
    }

    @ApiLog("提交复盘建议反馈")
    @PostMapping("/actions/{id}/feedback")
    public Result<ReviewMemoryDtos.ActionView> feedback(@PathVariable String id,
            @RequestBody ReviewMemoryDtos.FeedbackRequest input) {
        return Result.success(memory.feedback(user.currentUserId(), id, input));
    }

    @ApiLog("纠正或否定复盘观察")
    @PostMapping("/observations/{id}/correction")
    public Result<ReviewMemoryDtos.ObservationView> correction(@PathVariable String id,
            @RequestBody ReviewMemoryDtos.CorrectionRequest input) {
        return Result.success(memory.correct(user.currentUserId(), id, input));
    }

    @ApiLog("查询用户明确复盘目标")
    @GetMapping("/goals")
    public Result<List<ReviewDtos.GoalView>> goals() {
        return Result.success(goals.list(user.currentUserId()));
    }

    @ApiLog("创建用户明确复盘目标")
    @PostMapping("/goals")
    public Result<ReviewDtos.GoalView> createGoal(@RequestBody ReviewDtos.SaveGoal input) {
        // Creation and update share goals.save. This path passes null as the goal id, while
        // updateGoal passes the id taken from the path.
        return Result.success(goals.save(user.currentUserId(), null, input));
    }

    @ApiLog("修改或归档用户明确复盘目标")
    @PutMapping("/goals/{id}")
    public Result<ReviewDtos.GoalView> updateGoal(@PathVariable String id, @RequestBody ReviewDtos.SaveGoal input) {
        return Result.success(goals.save(user.currentUserId(), id, input));
    }
}
