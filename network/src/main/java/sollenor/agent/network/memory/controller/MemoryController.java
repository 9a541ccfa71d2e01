/*
 * Serves the memory settings, runtime-policy, status and authorization endpoints by turning
 * request records into service calls and service models into response records. A read joins the
 * stored state (settings, grant and fingerprint) with the runtime policy into one settings view.
 * The settings PUT reuses that read, so a write answers with freshly read data. Authorization
 * input is normalized first: a missing number becomes 0, a missing Boolean flag becomes false and
 * a blank recall mode becomes RECENT_DAYS. Status comes from a separate status service.
 */
package sollenor.agent.network.memory.controller;

import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;
import sollenor.agent.network.memory.dto.MemoryDtos;
import sollenor.agent.network.memory.model.MemoryModels;
import sollenor.agent.network.memory.service.MemoryService;
import sollenor.agent.network.memory.service.MemoryStatusService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/agent/memory")
@RequiredArgsConstructor
public class MemoryController {
    private final MemoryService service;
    private final MemoryStatusService status;

    @GetMapping("/settings")
    @ApiLog("读取经历记忆设置与授权状态")
    public Result<MemoryDtos.SettingsResponse> settings() {
        // Settings and grant come from one state snapshot, while the runtime policy is fetched by
        // a second service call.
        MemoryModels.State state = service.state();
        MemoryModels.Settings settings = state.settings();
        MemoryModels.Grant grant = state.grant();
        MemoryModels.RuntimePolicy runtime = service.runtimePolicy();
        // remoteAvailable is true exactly when the fingerprint is non-empty, and a null
        // fingerprint in the state would throw here.
        return Result.success(new MemoryDtos.SettingsResponse(
                settings.version(), settings.autoSave(), settings.autoRecall(), grant.revision(),
                state.authorized(), !state.recipientFingerprint().isEmpty(), state.recipientFingerprint(),
                grant.save(), grant.recall(),
                grant.channels(), grant.effectiveAt(), grant.retentionDays(), grant.writeLimit(),
                grant.queryLimit(), grant.policyVersion(), grant.recallMode().name(),
                new MemoryDtos.RuntimePolicyResponse(runtime.version(), runtime.batchSize(),
                        runtime.dailyWriteLimit(), runtime.dailyStatusLimit(), runtime.dailyRecallLimit())));
    }

    @PutMapping("/settings")
    @ApiLog("保存经历记忆独立开关")
    public Result<MemoryDtos.SettingsResponse> settings(@RequestBody MemoryDtos.SaveSettings input) {
        service.saveSettings(input.expectedVersion(), input.autoSave(), input.autoRecall());
        // Re-reading through the GET handler returns the stored result, including the new version,
        // rather than echoing the input.
        return settings();
    }

    @PutMapping("/runtime-policy")
    @ApiLog("保存经历记忆运行保护设置")
    public Result<MemoryDtos.RuntimePolicyResponse> runtimePolicy(
            @RequestBody MemoryDtos.SaveRuntimePolicy input) {
        MemoryModels.RuntimePolicy updated = service.saveRuntimePolicy(
                input.expectedVersion(), input.batchSize(), input.dailyWriteLimit(),
                input.dailyStatusLimit(), input.dailyRecallLimit());
        return Result.success(new MemoryDtos.RuntimePolicyResponse(updated.version(), updated.batchSize(),
                updated.dailyWriteLimit(), updated.dailyStatusLimit(), updated.dailyRecallLimit()));
    }

    @GetMapping("/status")
    @ApiLog("读取经历记忆积压与运行状态")
    public Result<MemoryDtos.StatusResponse> status() {
        return Result.success(status.status());
    }

    @PostMapping("/authorization")
    @ApiLog("明确授权经历记忆处理范围")
    public Result<MemoryDtos.AuthorizationResponse> authorize(
            @RequestBody MemoryDtos.Authorize input) {
        // Boolean.TRUE.equals maps null and false to false, so an omitted continuousProcessing or
        // acknowledgeSourceImpact is passed to the service as false.
        MemoryModels.AuthorizationResult result = service.authorize(new MemoryModels.Authorization(
                input.expectedRevision(), input.recipientFingerprint(), input.allowSave(), input.allowRecall(),
                input.channels(), value(input.retentionDays()), value(input.dailyWriteLimit()),
                value(input.dailyQueryLimit()), value(input.policyVersion()), recallMode(input.recallMode()),
                Boolean.TRUE.equals(input.continuousProcessing()),
                Boolean.TRUE.equals(input.acknowledgeSourceImpact()), input.confirmed(), input.requestId()));
        return Result.success(new MemoryDtos.AuthorizationResponse(result.revision(), result.effectiveAt()));
    }

    @DeleteMapping("/authorization")
    @ApiLog("撤销经历记忆处理授权")
    public Result<MemoryDtos.AuthorizationResponse> revoke(
            @RequestBody MemoryDtos.Revoke input) {
        // Revocation needs only the expected revision and request id, and it answers in the same
        // revision and effective-time shape as authorize.
        MemoryModels.AuthorizationResult result = service.revoke(input.expectedRevision(), input.requestId());
        return Result.success(new MemoryDtos.AuthorizationResponse(result.revision(), result.effectiveAt()));
    }

    /**
     * Maps an omitted number to 0; for example, a request without dailyWriteLimit sends 0 to the
     * service.
     */
    private static int value(Integer input) { return input == null ? 0 : input; }

    /**
     * Enum.valueOf is exact and case-sensitive: "RECENT_DAYS" matches, while "recent_days" or an
     * unknown name throws IllegalArgumentException. Padded text is not stripped before the lookup.
     */
    private static MemoryModels.RecallMode recallMode(String input) {
        return input == null || input.isBlank() ? MemoryModels.RecallMode.RECENT_DAYS
                : MemoryModels.RecallMode.valueOf(input);
    }
}
