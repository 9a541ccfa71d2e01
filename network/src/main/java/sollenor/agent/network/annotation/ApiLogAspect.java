/*
 * Wraps every method marked with ApiLog. It logs the annotation's text, the HTTP method and URI,
 * and the elapsed milliseconds, whether the call returns or throws.
 */
package sollenor.agent.network.annotation;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Logs each {@link ApiLog} call: description, path and duration.
 */
@Aspect
@Component
@Slf4j
public class ApiLogAspect {

    /**
     * Binding apiLog as a parameter passes the annotation instance straight to the advice.
     */
    @Around("@annotation(apiLog)")
    public Object log(ProceedingJoinPoint point, ApiLog apiLog) throws Throwable {
        long start = System.nanoTime();
        // Outside a servlet request there are no request attributes, so the path is logged as "-".
        String path = RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest().getMethod() + " " + attributes.getRequest().getRequestURI() : "-";
        try {
            return point.proceed();
        } finally {
            // The finally block also covers thrown exceptions. Integer division truncates the
            // duration to whole milliseconds.
            log.info("{} [{}] {} ms", apiLog.value(), path, (System.nanoTime() - start) / 1_000_000);
        }
    }
}
