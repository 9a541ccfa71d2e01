/*
 * Serves a GET health check that answers "ok" only after a trivial database query succeeds, so a
 * failed database call fails the check.
 */
package sollenor.agent.network.controller;

import sollenor.agent.network.annotation.ApiLog;
import sollenor.agent.network.common.Result;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/health")
@RequiredArgsConstructor
@Slf4j
public class HealthController {

    private final JdbcTemplate jdbcTemplate;

    @ApiLog("桌面端后端健康检查")
    @GetMapping
    public Result<String> health() {
        // The result is ignored, since the query runs only to prove the database answers.
        jdbcTemplate.queryForObject("SELECT 1", Integer.class);
        return Result.success("ok");
    }
}
