/*
 * Decides whether a memory-server connection is usable before anything is sent to it. check picks
 * which connection to test: the configured probe endpoint if there is one, else the gateway's
 * active trial. probe then vets the scheme and host, fetches the API description once under a
 * short deadline, and folds the HTTP status, contract test and recipient fingerprint into one
 * ConnectionTestResponse. Transport and interrupt failures come back as an UNREACHABLE response
 * rather than an exception, and secure is also used by the trial service to label saved
 * connections.
 */
package sollenor.agent.network.memory.client;

import sollenor.agent.network.memory.client.HindsightHttpTransport.Reply;
import sollenor.agent.network.memory.dto.MemoryDtos;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

/**
 * Read-only check of a memory server: it fetches the published API description
 * ({@code openapi.json} below the endpoint) and compares it with the contract this client needs.
 * It probes the configured endpoint when {@code sollenor.memory.hindsight.probe-enabled} is set,
 * else the saved trial connection.
 */
@Service
@EnableConfigurationProperties(HindsightConnectionProperties.class)
@RequiredArgsConstructor
public class HindsightReadinessService {
    /**
     * The mapper is handed to each transport built per probe, and the gateway supplies the active
     * trial and the recipient fingerprint.
     */
    private final HindsightConnectionProperties properties;
    private final HindsightGateway gateway;
    private final ObjectMapper mapper;

    public MemoryDtos.ConnectionTestResponse check() {
        // The configured endpoint is probed with plaintext disallowed, so plain http passes only
        // when the host is a loopback name.
        if (properties.isProbeEnabled() && !properties.getEndpoint().isBlank()) {
            return probe(URI.create(properties.getEndpoint().strip()), properties.getToken(), false);
        }
        // With no active trial the answer is NOT_CONFIGURED and no request is made.
        HindsightGateway.Active active = gateway.active();
        return active == null ? new MemoryDtos.ConnectionTestResponse("NOT_CONFIGURED", false, false, false, false,
                null, false, false, false, "尚未配置经历记忆服务连接")
                : probe(active.endpoint(), active.token(), active.allowPlaintext());
    }

    /**
     * Plain http goes only to this machine, or in a trial that allows it without a token.
     */
    MemoryDtos.ConnectionTestResponse probe(URI endpoint, String token, boolean allowPlaintext) {
        boolean credential = token != null && !token.isEmpty();
        boolean secure = secure(endpoint);
        if (endpoint.getHost() == null || !secure && !(allowPlaintext && "http".equals(endpoint.getScheme()) && !credential)) {
            return new MemoryDtos.ConnectionTestResponse("INVALID_ENDPOINT", true, false, false, false, null, false,
                    false, credential, "记忆服务地址须为 HTTPS 或本机 loopback");
        }
        URI base = URI.create(endpoint.toString().endsWith("/") ? endpoint.toString() : endpoint + "/");
        HindsightHttpTransport http = new HindsightHttpTransport(mapper);
        try {
            // The deadline is five seconds from now on System.nanoTime, and the cancellation check
            // never fires.
            Reply reply = http.request("GET", base.resolve("openapi.json"), token, null,
                    System.nanoTime() + Duration.ofSeconds(5).toNanos(), () -> false);
            // The version is reported only when info.version is a JSON string; otherwise it is
            // null.
            String version = reply.body().path("info").path("version").isTextual()
                    ? reply.body().path("info").path("version").asText() : null;
            boolean contract = reply.status() == 200 && HindsightContractCheck.supports(reply.body());
            // A 200 that fails the contract is CONTRACT_MISMATCH, any other status is NOT_READY,
            // and the fingerprint flag is true only when the contract holds and the gateway has a
            // non-empty fingerprint.
            return new MemoryDtos.ConnectionTestResponse(contract ? "READY" : reply.status() == 200 ? "CONTRACT_MISMATCH"
                    : "NOT_READY", true, secure, true, contract, version, contract,
                    contract && !gateway.recipientFingerprint().isEmpty(), credential, contract ? "记忆服务版本与合约就绪"
                    : "记忆服务未提供所需的 1.1.0 接口合约（HTTP " + reply.status() + "）");
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the catch cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            return unreachable(secure, credential);
        } catch (IOException failure) {
            return unreachable(secure, credential);
        } finally {
            // The per-probe transport is closed on every path, including success and both failure
            // branches.
            http.close();
        }
    }

    /** https, or plain http to this machine. */
    static boolean secure(URI endpoint) {
        // Precedence groups this as https OR (http AND loopback host); URI.getHost returns an IPv6
        // literal in brackets, which is why "[::1]" is listed.
        return "https".equals(endpoint.getScheme()) || "http".equals(endpoint.getScheme())
                && Set.of("127.0.0.1", "[::1]", "::1", "localhost").contains(endpoint.getHost());
    }

    private static MemoryDtos.ConnectionTestResponse unreachable(boolean secure, boolean credential) {
        return new MemoryDtos.ConnectionTestResponse("UNREACHABLE", true, secure, false, false, null, false, false,
                credential, "无法连接记忆服务");
    }
}
