/*
 * Two around-advices tie agent, session, review, usage and memory services to the reset barrier.
 * guard admits an outermost call only with a lease from barrier.enter. For state-changing HTTP
 * requests, enter receives the generation sent in the X-Agent-Generation header. The lease is
 * released when the call returns, or for a streaming session when its completion finishes. runtime
 * marks the barrier as runtime-used, which makes AgentResetService wait for a restart before
 * deleting.
 */
package sollenor.agent.network.reset.service;

import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.agents.session.AgentStreamSession;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@Order(-100)
@RequiredArgsConstructor
public class ResetOperationAspect {
    private final ResetBarrier barrier;
    /**
     * 0 outside any guarded call and 1 inside the outermost one on this thread; nested advised
     * calls see 1 and skip the barrier.
     */
    private final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    @Around("execution(public * sollenor.agent.agents.agent.AgentService.*(..)) || "
            + "execution(public * sollenor.agent.agents.session.*Service.*(..)) || "
            + "execution(public * sollenor.agent.agents.context.*Service.*(..)) || "
            + "execution(public * sollenor.agent.agents.subagent.SubagentTaskService.*(..)) || "
            + "execution(public * sollenor.agent.network.review.service.*Service.*(..)) || "
            + "execution(public * sollenor.agent.network.review.life.*Service.*(..)) || "
            + "execution(public * sollenor.agent.network.usage.service.TokenUsageIndexService.*(..)) || "
            + "execution(public * sollenor.agent.network.memory.service.MemoryService.*(..)) || "
            + "execution(public * sollenor.agent.network.memory.service.MemoryManagementService.*(..)) || "
            + "execution(public * sollenor.agent.network.memory.client.HindsightReadinessService.check(..)) || "
            + "execution(public * sollenor.agent.network.memory.client.HindsightTrialService.connect(..)) || "
            + "execution(public * sollenor.agent.network.memory.client.HindsightTrialService.connection(..))")
    public Object guard(ProceedingJoinPoint call) throws Throwable {
        if (depth.get() > 0) {
            return call.proceed();
        }
        // Stays null for calls outside a servlet request and for GET, HEAD and OPTIONS requests.
        Long expectedGeneration = null;
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes servlet) {
            HttpServletRequest request = servlet.getRequest();
            if (!Set.of("GET", "HEAD", "OPTIONS").contains(request.getMethod())) {
                String value = request.getHeader("X-Agent-Generation");
                // At most 18 digits keeps Long.parseLong within range: 999,999,999,999,999,999 is
                // below Long.MAX_VALUE of 9,223,372,036,854,775,807.
                if (value == null || !value.matches("[0-9]{1,18}")) {
                    throw new ResetRequestException(428, "请先读取重置状态并携带当前 Agent 代次");
                }
                expectedGeneration = Long.parseLong(value);
            }
        }
        // The lease is taken before depth is set, so if enter throws there is nothing to undo.
        ResetBarrier.Lease lease = barrier.enter(expectedGeneration);
        boolean transferred = false;
        depth.set(1);
        try {
            Object result = call.proceed();
            // Streaming sessions keep the lease until the stream completes.
            if (result instanceof AgentStreamSession stream) {
                // The lease closes whether the stream succeeds or fails; transferred stops the
                // finally block from closing it before then.
                stream.completion().whenComplete((ignored, failure) -> lease.close());
                transferred = true;
            }
            return result;
        } finally {
            // remove resets the thread to its initial 0, so pooled request threads do not keep a
            // stale depth.
            depth.remove();
            if (!transferred) {
                lease.close();
            }
        }
    }

    @Around("execution(public * sollenor.agent.agents.agent.AgentFactory.currentAgent(..)) || "
            + "execution(public * sollenor.agent.agents.subagent.SubagentTaskService.list(..)) || "
            + "execution(public * sollenor.agent.agents.subagent.SubagentTaskService.get(..)) || "
            + "execution(public * sollenor.agent.agents.subagent.SubagentTaskService.cancel(..))")
    public Object runtime(ProceedingJoinPoint call) throws Throwable {
        // The flag is set before proceeding, so even a call that throws counts as runtime use.
        barrier.markRuntimeUsed();
        return call.proceed();
    }
}
