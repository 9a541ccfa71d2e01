/*
 * Reads and saves the trial memory connection through the trial service. It hides the difference
 * between a stored bank id and the automatic one, which is "ra-" plus the memory space id. Saving
 * the automatic id stores an empty one, and an empty stored id is shown as the automatic id.
 */
package sollenor.agent.network.memory.controller;

import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;
import sollenor.agent.network.memory.client.HindsightTrialService;
import sollenor.agent.network.memory.dto.MemoryTrialDtos;
import sollenor.agent.network.memory.service.MemoryService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/agent/memory/trial-connection")
@RequiredArgsConstructor
public class MemoryTrialConnectionController {
    private final HindsightTrialService service;
    private final MemoryService memory;

    @GetMapping
    @ApiLog("读取真实聊天记忆试用连接摘要")
    public Result<MemoryTrialDtos.Connection> connection() {
        return Result.success(present(service.connection()));
    }

    @PutMapping
    @ApiLog("显式检查并保存真实聊天记忆试用连接")
    public Result<MemoryTrialDtos.Connection> connect(
            @RequestBody MemoryTrialDtos.Connect input) {
        String automatic = "ra-" + memory.settings().spaceId();
        // The comparison strips whitespace. With space id abc, bankId " ra-abc " is sent as "",
        // while "ra-xyz" or a null bankId passes through unchanged.
        MemoryTrialDtos.Connect normalized = input != null
                && input.bankId() != null && input.bankId().strip().equals(automatic)
                ? input.withBankId("") : input;
        return Result.success(present(service.connect(normalized)));
    }

    private MemoryTrialDtos.Connection present(MemoryTrialDtos.Connection value) {
        // Null and empty both display as the automatic id.
        return value.bankId() == null || value.bankId().isEmpty()
                ? value.withBankId("ra-" + memory.settings().spaceId()) : value;
    }
}
