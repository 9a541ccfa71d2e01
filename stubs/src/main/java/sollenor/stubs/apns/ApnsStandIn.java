package sollenor.stubs.apns;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import sollenor.stubs.StandInServer;

/**
 * Stand-in for Apple's push gateway (APNs), used by tests and manual tries instead of the real
 * service. It serves {@code POST /3/device/{token}} over plain HTTP on 127.0.0.1 and:
 * <ul>
 *   <li>checks the provider token ({@code authorization: bearer <jwt>}): an ES256 signature valid
 *       for the public key it was given, header {@code kid} = the key id, claim {@code iss} = the
 *       team id, claim {@code iat} at most an hour old; else 403 with the APNs reason;
 *   <li>answers 400 {@code MissingTopic} without {@code apns-topic}, 400 {@code BadDeviceToken}
 *       for a token that is not hex of at least 64 digits, 410 {@code Unregistered} for a token
 *       marked unregistered;
 *   <li>records every accepted push (token, topic, body) and answers 200 with an {@code apns-id}.
 * </ul>
 * For testers: {@code GET /stand-in/pushes} lists the recorded pushes and
 * {@code POST /stand-in/unregistered/{token}} marks a token unregistered (in-process:
 * {@link #pushes()} and {@link #markUnregistered(String)}).
 * Start it with {@code main <port> <public-key.pem> <team id> <key id>} or in-process with
 * {@link #start(int, PublicKey, String, String)}; point the client's APNs URL at {@link #baseUrl()}.
 */
public final class ApnsStandIn extends StandInServer {

    /** One accepted push. */
    public record Push(String deviceToken, String topic, String body) {}

    private final PublicKey publicKey;
    private final String teamId;
    private final String keyId;
    private final List<Push> pushes = new CopyOnWriteArrayList<>();
    private final Set<String> unregistered = ConcurrentHashMap.newKeySet();

    private ApnsStandIn(int port, PublicKey publicKey, String teamId, String keyId) {
        super(port);
        this.publicKey = publicKey;
        this.teamId = teamId;
        this.keyId = keyId;
        listen(Map.of("/3/device/", this::push, "/stand-in/", this::tester));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: ApnsStandIn <port> <public-key.pem> <team id> <key id>");
            System.exit(2);
        }
        String pem = Files.readString(Path.of(args[1])).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        ApnsStandIn standIn = start(Integer.parseInt(args[0]), key, args[2], args[3]);
        System.out.println("APNs stand-in listening, base URL " + standIn.baseUrl());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static ApnsStandIn start(int port, PublicKey publicKey, String teamId, String keyId) {
        return new ApnsStandIn(port, publicKey, teamId, keyId);
    }

    public List<Push> pushes() {
        return List.copyOf(pushes);
    }

    public void markUnregistered(String deviceToken) {
        unregistered.add(deviceToken);
    }

    private void push(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reject(exchange, 405, "MethodNotAllowed");
                return;
            }
            String token = exchange.getRequestURI().getPath().substring("/3/device/".length());
            String topic = exchange.getRequestHeaders().getFirst("apns-topic");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("authorization");
            String tokenProblem = authorization == null || !authorization.startsWith("bearer ")
                    ? "MissingProviderToken"
                    : providerTokenProblem(authorization.substring("bearer ".length()));
            if (tokenProblem != null) {
                reject(exchange, 403, tokenProblem);
            } else if (topic == null || topic.isBlank()) {
                reject(exchange, 400, "MissingTopic");
            } else if (!token.matches("[0-9a-fA-F]{64,}")) {
                reject(exchange, 400, "BadDeviceToken");
            } else if (unregistered.contains(token)) {
                reject(exchange, 410, "Unregistered");
            } else {
                pushes.add(new Push(token, topic, body));
                exchange.getResponseHeaders().set("apns-id", UUID.randomUUID().toString());
                exchange.sendResponseHeaders(200, -1);
            }
        }
    }

    /** Null when the JWT is signed by the given key with the right key id, team id and a recent iat. */
    private String providerTokenProblem(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length != 3) {
                return "InvalidProviderToken";
            }
            Base64.Decoder url = Base64.getUrlDecoder();
            JsonNode header = JSON.readTree(url.decode(parts[0]));
            JsonNode claims = JSON.readTree(url.decode(parts[1]));
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(publicKey);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!"ES256".equals(header.path("alg").asText()) || !keyId.equals(header.path("kid").asText())
                    || !teamId.equals(claims.path("iss").asText()) || !verifier.verify(url.decode(parts[2]))) {
                return "InvalidProviderToken";
            }
            long age = System.currentTimeMillis() / 1000 - claims.path("iat").asLong(0);
            return age > 3600 ? "ExpiredProviderToken" : age < -60 ? "InvalidProviderToken" : null;
        } catch (IOException | IllegalArgumentException | GeneralSecurityException e) {
            return "InvalidProviderToken";
        }
    }

    private void tester(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.equals("/stand-in/pushes")) {
                send(exchange, 200, "application/json", pushes);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/stand-in/unregistered/")) {
                markUnregistered(path.substring("/stand-in/unregistered/".length()));
                exchange.sendResponseHeaders(204, -1);
            } else {
                reject(exchange, 404, "NotFound");
            }
        }
    }

    private static void reject(HttpExchange exchange, int status, String reason) throws IOException {
        Map<String, Object> body = status == 410
                ? Map.of("reason", reason, "timestamp", System.currentTimeMillis())
                : Map.of("reason", reason);
        send(exchange, status, "application/json", body);
    }
}
