/*
 * Exposes one POST endpoint, /agent/memory/connection-test, that runs the readiness service's
 * check and returns its connection-test response wrapped in a success Result. The controller adds
 * no logic of its own.
 */
package sollenor.agent.network.memory.controller;

import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;
import sollenor.agent.network.memory.client.HindsightReadinessService;
import sollenor.agent.network.memory.dto.MemoryDtos;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/agent/memory")
@RequiredArgsConstructor
public class MemoryConnectionController {
    private final HindsightReadinessService service;

    @PostMapping("/connection-test")
    @ApiLog("只读检查经历记忆服务版本与就绪合约")
    public Result<MemoryDtos.ConnectionTestResponse> check() {
        // Nothing here catches exceptions from the check.
        return Result.success(service.check());
    }
}
