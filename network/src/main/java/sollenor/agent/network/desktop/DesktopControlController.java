package sollenor.agent.network.desktop;

import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 电脑操控配置的前端入口控制器。
 *
 * <p>所有接口均以 {@link Result} 统一包裹。
 */
@RestController
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
@RequestMapping("/agent/desktop-control")
@RequiredArgsConstructor
public class DesktopControlController {

    private final DesktopControlService desktopControlService;

    @ApiLog("查询电脑操控配置")
    @GetMapping
    public Result<DesktopControlDtos.StatusResponse> getStatus() {
        return Result.success(desktopControlService.getStatus());
    }

    @ApiLog("更新电脑操控配置")
    @PutMapping
    public Result<DesktopControlDtos.StatusResponse> update(
            @RequestBody DesktopControlDtos.UpdateRequest request) {
        // A missing body or missing enabled flag is rejected before the service is called; cliPath
        // may be null and is forwarded unchanged.
        if (request == null || request.enabled() == null) {
            throw new IllegalArgumentException("缺少电脑操控启用状态");
        }
        return Result.success(desktopControlService.updateConfig(request.enabled(), request.cliPath()));
    }

    @ApiLog("检测电脑操控运行环境")
    @GetMapping("/check")
    public Result<DesktopControlDtos.CheckResponse> checkEnvironment() {
        return Result.success(desktopControlService.checkEnvironment());
    }

    @ApiLog("请求电脑操控系统权限")
    @PostMapping("/request-permission")
    public Result<DesktopControlDtos.PermissionRequestResponse> requestPermission() {
        return Result.success(desktopControlService.requestPermission());
    }
}
