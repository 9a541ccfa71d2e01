/*
 * Exposes the agent reset workflow over HTTP under /agent/reset. A client posts to preview to get
 * a confirmation token and scope version, posts them back to confirm, then polls the current or
 * id-specific status and may ask for a retry. Each handler passes straight to AgentResetService
 * and wraps the DTO in Result.success, so the checks and error status codes come from the
 * service's ResetRequestException.
 */
package sollenor.agent.network.reset.controller;

import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;
import sollenor.agent.network.reset.dto.ResetDtos;
import sollenor.agent.network.reset.service.AgentResetService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/agent/reset")
@RequiredArgsConstructor
public class AgentResetController {
    private final AgentResetService service;

    @PostMapping("/preview")
    @ApiLog("预览 Agent 恢复出厂范围")
    public Result<ResetDtos.Preview> preview() {
        return Result.success(service.preview());
    }

    @PostMapping
    @ApiLog("确认 Agent 恢复出厂设置")
    public Result<ResetDtos.Status> confirm(@RequestBody ResetDtos.Confirm input) {
        return Result.success(service.confirm(input));
    }

    @GetMapping("/current")
    @ApiLog("查询当前 Agent 重置任务")
    public Result<ResetDtos.Status> current() {
        return Result.success(service.current());
    }

    @GetMapping("/{resetId}")
    @ApiLog("查询 Agent 重置结果")
    public Result<ResetDtos.Status> get(@PathVariable String resetId) {
        return Result.success(service.get(resetId));
    }

    /**
     * The retry reschedules work only while the barrier is still blocked; otherwise it just
     * reports the stored status.
     */
    @PostMapping("/{resetId}/retry")
    @ApiLog("重试未完成的 Agent 重置")
    public Result<ResetDtos.Status> retry(@PathVariable String resetId, @RequestBody ResetDtos.Retry input) {
        return Result.success(service.retry(resetId, input));
    }
}
