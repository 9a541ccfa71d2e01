/*
 * Exposes the per-user iOS push HTTP API under /agent/ios-push. Each handler resolves the caller
 * through CurrentUserProvider and passes that id to IosPushService, so no user id is taken from
 * the request. Results are wrapped in Result.success. Config save, device registration, device
 * removal and notice acknowledgement all reply with the refreshed status response, so a client can
 * re-render from one reply. Only the stream endpoint returns its SseEmitter unwrapped, because
 * that response is held open rather than answered once.
 */
package sollenor.agent.network.push;

import sollenor.agent.agents.identity.CurrentUserProvider;
import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/agent/ios-push")
@RequiredArgsConstructor
public class IosPushController {

    private final IosPushService pushService;
    /**
     * Supplies the owner id for every call; no handler reads a user id from the path or the body.
     */
    private final CurrentUserProvider currentUser;

    @ApiLog("查询 iOS 主动推送状态与设备列表")
    @GetMapping("/status")
    public Result<IosPushDtos.IosPushStatusResponse> status() {
        return Result.success(pushService.status(currentUser.currentUserId()));
    }

    @ApiLog("保存 iOS APNs 服务端推送配置")
    @PutMapping("/apns-config")
    public Result<IosPushDtos.IosPushStatusResponse> saveApnsConfig(
            @RequestBody IosPushDtos.SaveApnsConfigRequest input) {
        return Result.success(pushService.saveApnsConfig(currentUser.currentUserId(), input));
    }

    @ApiLog("登记或更新 iOS 设备与主动推送偏好")
    @PostMapping("/devices")
    public Result<IosPushDtos.IosPushStatusResponse> registerDevice(
            @RequestBody IosPushDtos.RegisterDeviceRequest input) {
        return Result.success(pushService.registerDevice(currentUser.currentUserId(), input));
    }

    @ApiLog("注销 iOS 设备主动推送登记")
    @DeleteMapping("/devices/{deviceId}")
    public Result<IosPushDtos.IosPushStatusResponse> removeDevice(@PathVariable String deviceId) {
        return Result.success(pushService.removeDevice(currentUser.currentUserId(), deviceId));
    }

    @ApiLog("查询 iOS 待展示或近期主动推送通知")
    @GetMapping("/notices")
    public Result<List<IosPushDtos.IosNoticeResponse>> notices(
            @RequestParam(defaultValue = "false") boolean includeAcknowledged) {
        return Result.success(pushService.notices(currentUser.currentUserId(), includeAcknowledged));
    }

    @ApiLog("确认已弹出或已读取 iOS 主动通知")
    @PostMapping("/notices/{id}/ack")
    public Result<IosPushDtos.IosPushStatusResponse> acknowledge(@PathVariable String id) {
        return Result.success(pushService.acknowledgeNotice(currentUser.currentUserId(), id));
    }

    @ApiLog("发送 iOS 主动推送测试通知")
    @PostMapping("/test")
    public Result<IosPushDtos.TestPushResponse> test(
            @RequestBody(required = false) IosPushDtos.TestPushRequest input) {
        return Result.success(pushService.sendTestNotice(currentUser.currentUserId(), input));
    }

    @ApiLog("订阅 iOS 主动推送实时通知流")
    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream() {
        // Returned raw, not inside Result, because Spring writes the emitter as a
        // text/event-stream response that stays open.
        return pushService.subscribe(currentUser.currentUserId());
    }
}
