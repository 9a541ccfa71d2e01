/*
 * Routes the memory source-document and operation endpoints straight to the management service:
 * paging, detail, correction, withdrawal, and reading or retrying an operation. Correction and
 * deletion both answer with an operation response. That response carries an operation id of the
 * kind that the operations endpoints take.
 */
package sollenor.agent.network.memory.controller;

import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;
import sollenor.agent.network.memory.dto.MemoryDtos;
import sollenor.agent.network.memory.service.MemoryManagementService;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/agent/memory")
@RequiredArgsConstructor
public class MemoryDocumentsController {
    private final MemoryManagementService service;

    @GetMapping("/documents")
    @ApiLog("分页读取经历记忆来源")
    public Result<MemoryDtos.DocumentPage> documents(
            @RequestParam(defaultValue = "0") String cursor, @RequestParam(defaultValue = "20") int limit) {
        return Result.success(service.documents(cursor, limit));
    }

    @GetMapping("/documents/{id}")
    @ApiLog("读取经历记忆来源详情")
    public Result<MemoryDtos.DocumentDetail> document(@PathVariable String id) {
        return Result.success(service.document(id));
    }

    @PostMapping("/documents/{id}/corrections")
    @ApiLog("纠正经历记忆并停用旧来源")
    public Result<MemoryDtos.OperationResponse> correct(
            @PathVariable String id, @RequestBody MemoryDtos.Correct input) {
        return Result.success(service.correct(id, input));
    }

    @DeleteMapping("/documents/{id}")
    @ApiLog("撤回经历记忆来源")
    public Result<MemoryDtos.OperationResponse> delete(
            @PathVariable String id, @RequestBody MemoryDtos.DeleteDocument input) {
        return Result.success(service.delete(id, input));
    }

    @GetMapping("/operations/{id}")
    @ApiLog("读取记忆纠正删除任务")
    public Result<MemoryDtos.OperationResponse> operation(@PathVariable String id) {
        return Result.success(service.operation(id));
    }

    /**
     * Takes no body; the operation id alone identifies what to retry.
     */
    @PostMapping("/operations/{id}/retry")
    @ApiLog("继续核对记忆远端删除")
    public Result<MemoryDtos.OperationResponse> retry(@PathVariable String id) {
        return Result.success(service.retry(id));
    }
}
