/*
 * Each request goes through serve. If a token is set, the whole Authorization header must equal
 * "Bearer " plus the token. An empty body becomes a missing node, and dispatch runs under the
 * instance lock, so handlers never change a bank's documents, units or operations at the same
 * time. Dispatch matches the path against each route template one segment at a time. A path that
 * fits some template but not with that method answers 405, and a path that fits none answers 404.
 * A body or number that fails to parse answers 422 with the parser's message.
 */
package sollenor.stubs.hindsight;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import sollenor.stubs.StandInServer;

/**
 * Stand-in for a Hindsight memory server, used by tests and manual tries instead of the real
 * service. It keeps every bank in memory and serves, under {@code /v1/default/banks/{bank_id}}:
 * <ul>
 *   <li>{@code PUT} (the bank itself): creates or renames a bank;
 *   <li>{@code POST /memories}: retains the items, one memory per item, replacing each document's
 *       earlier memories; the operation (client-chosen {@code operation_id}) completes at once with
 *       one completed child operation;
 *   <li>{@code GET /operations/{id}} and {@code DELETE /operations/{id}/delete}; a deleted or unknown
 *       operation answers 200 with status {@code not_found};
 *   <li>{@code GET} and {@code DELETE /documents/{id}} (404 once gone), and
 *       {@code GET /memories/list?document_id=&limit=&offset=};
 *   <li>{@code POST /memories/recall}: the bank's memories ranked by how many query words they share,
 *       kept within {@code max_tokens} (one word or CJK character counts as one token).
 * </ul>
 * {@code GET /openapi.json} describes these routes (info.version 1.1.0) and is built from the same
 * route table. Banks used before any {@code PUT} are created on first use. With a token, every
 * request needs {@code Authorization: Bearer <token>}, else 401.
 * Start it with {@code main [port] [token]} (default port 18095) or in-process with {@link #start(int)}
 * / {@link #start(int, String)}; point the backend's Hindsight endpoint at {@link #baseUrl()}.
 */
public final class HindsightStandIn extends StandInServer {

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final String BANK = "/v1/default/banks/{bank_id}";
    private static final Pattern WORD = Pattern.compile("\\p{IsIdeographic}|[\\p{L}\\p{N}&&[^\\p{IsIdeographic}]]+");

    /** Properties of each schema the routes name: a JSON type, {@code X[]} for an array of X, or a schema name. */
    private static final Map<String, Map<String, String>> SCHEMAS = schemas(
            "CreateBankRequest", "name:string",
            "BankProfileResponse", "bank_id:string name:string",
            "RetainRequest", "items:MemoryItem[] async:boolean operation_id:string",
            "MemoryItem", "content:string timestamp:string document_id:string update_mode:string metadata:object",
            "RetainResponse", "success:boolean bank_id:string items_count:integer async:boolean operation_id:string operation_ids:string[]",
            "RecallRequest", "query:string types:string[] max_tokens:integer budget:string trace:boolean include:object",
            "RecallResponse", "results:RecallResult[]",
            "RecallResult", "id:string text:string type:string document_id:string",
            "ListMemoryUnitsResponse", "items:RecallResult[] total:integer limit:integer offset:integer",
            "OperationStatusResponse", "operation_id:string status:string operation_type:string child_operations:ChildOperationStatus[]",
            "ChildOperationStatus", "operation_id:string status:string sub_batch_index:integer items_count:integer error_message:string",
            "DeleteOperationResponse", "success:boolean operation_id:string",
            "DocumentResponse", "id:string bank_id:string original_text:string memory_unit_count:integer created_at:string updated_at:string",
            "DeleteDocumentResponse", "success:boolean document_id:string memory_units_deleted:integer");

    private record Reply(int status, JsonNode body) {}

    private interface Handler {
        Reply handle(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body);
    }

    private record Route(String method, String template, String request, String response, Handler handler) {}

    private record Unit(String id, String text, String documentId) {}

    private record Document(String id, String originalText, String createdAt, String updatedAt) {}

    private record Operation(String id, String status, int itemsCount, List<Operation> children) {}

    private static final class Bank {
        private final String id;
        private String name;
        private final Map<String, Document> documents = new LinkedHashMap<>();
        private final List<Unit> units = new ArrayList<>();
        private final Map<String, Operation> operations = new HashMap<>();

        private Bank(String id) {
            this.id = id;
            this.name = id;
        }
    }

    private final String token;
    private final Map<String, Bank> banks = new HashMap<>();
    private final List<Route> routes = List.of(
            new Route("put", BANK, "CreateBankRequest", "BankProfileResponse", this::createBank),
            new Route("post", BANK + "/memories", "RetainRequest", "RetainResponse", this::retain),
            new Route("post", BANK + "/memories/recall", "RecallRequest", "RecallResponse", this::recall),
            new Route("get", BANK + "/memories/list", null, "ListMemoryUnitsResponse", this::list),
            new Route("get", BANK + "/operations/{operation_id}", null, "OperationStatusResponse", this::operation),
            new Route("delete", BANK + "/operations/{operation_id}/delete", null, "DeleteOperationResponse", this::deleteOperation),
            new Route("get", BANK + "/documents/{document_id}", null, "DocumentResponse", this::document),
            new Route("delete", BANK + "/documents/{document_id}", null, "DeleteDocumentResponse", this::deleteDocument));

    private HindsightStandIn(int port, String token) {
        super(port);
        this.token = token == null ? "" : token;
        listen(Map.of("/", this::serve));
    }

    public static void main(String[] args) {
        HindsightStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 18095, args.length > 1 ? args[1] : "");
        System.out.println("Hindsight stand-in listening, base URL " + standIn.baseUrl());
    }

    /** Starts the stand-in on 127.0.0.1 without a token; port 0 picks any free port. */
    public static HindsightStandIn start(int port) {
        return start(port, "");
    }

    /** Starts the stand-in on 127.0.0.1; a non-empty token must come as {@code Authorization: Bearer <token>}. */
    public static HindsightStandIn start(int port, String token) {
        return new HindsightStandIn(port, token);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            if (!token.isEmpty() && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = error(401, "Invalid or missing API key");
            } else {
                JsonNode body = NODES.missingNode();
                byte[] bytes = exchange.getRequestBody().readAllBytes();
                try {
                    if (bytes.length > 0) {
                        body = JSON.readTree(bytes);
                    }
                    synchronized (this) {
                        reply = dispatch(exchange.getRequestMethod().toLowerCase(), exchange.getRequestURI().getPath(),
                                query(exchange.getRequestURI().getRawQuery()), body);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    reply = error(422, "invalid request: " + e.getMessage());
                }
            }
            send(exchange, reply.status(), "application/json", reply.body());
        }
    }

    private Reply dispatch(String method, String path, Map<String, String> query, JsonNode body) {
        if (path.equals("/openapi.json")) {
            return method.equals("get") ? new Reply(200, openApi()) : error(405, "Method Not Allowed");
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> values = match(route.template(), path);
            if (values != null && route.method().equals(method)) {
                return route.handler().handle(banks.computeIfAbsent(values.get("bank_id"), Bank::new), values, query, body);
            }
            pathKnown |= values != null;
        }
        return pathKnown ? error(405, "Method Not Allowed") : error(404, "Not Found");
    }

    private Reply createBank(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body) {
        bank.name = body.path("name").asText(bank.name);
        return ok(NODES.objectNode().put("bank_id", bank.id).put("name", bank.name));
    }

    /** Stores each item as one memory of its document; a document's earlier memories are replaced. */
    private Reply retain(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body) {
        JsonNode items = body.path("items");
        if (!items.isArray() || items.isEmpty()) {
            return error(422, "items must be a non-empty list");
        }
        for (JsonNode item : items) {
            if (!item.path("content").isTextual() || !item.path("update_mode").asText("replace").equals("replace")) {
                return error(422, "each item needs a content string; only update_mode replace is served");
            }
        }
        String now = Instant.now().toString();
        Set<String> replaced = new HashSet<>();
        for (JsonNode item : items) {
            String documentId = item.path("document_id").asText(UUID.randomUUID().toString());
            String text = item.path("content").asText();
            Document earlier = bank.documents.get(documentId);
            if (replaced.add(documentId)) {
                bank.units.removeIf(unit -> unit.documentId().equals(documentId));
            } else {
                text = earlier.originalText() + "\n" + text;
            }
            bank.documents.put(documentId, new Document(documentId, text, earlier == null ? now : earlier.createdAt(), now));
            bank.units.add(new Unit(UUID.randomUUID().toString(), item.path("content").asText(), documentId));
        }
        String operationId = body.path("operation_id").asText(UUID.randomUUID().toString());
        Operation child = new Operation(UUID.randomUUID().toString(), "completed", items.size(), List.of());
        bank.operations.put(child.id(), child);
        bank.operations.put(operationId, new Operation(operationId, "completed", items.size(), List.of(child)));
        return ok(NODES.objectNode().put("success", true).put("bank_id", bank.id).put("items_count", items.size())
                .put("async", body.path("async").asBoolean(false)).put("operation_id", operationId));
    }

    /** Memories sharing the most query words first, while their words fit in max_tokens. */
    private Reply recall(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body) {
        String text = body.path("query").asText("");
        if (text.isBlank()) {
            return error(422, "query must not be empty");
        }
        JsonNode types = body.path("types");
        boolean experience = !types.isArray() || JSON.convertValue(types, List.class).contains("experience");
        Set<String> wanted = new HashSet<>(words(text));
        Map<Unit, Long> scores = new HashMap<>();
        for (Unit unit : experience ? bank.units : List.<Unit>of()) {
            long shared = new HashSet<>(words(unit.text())).stream().filter(wanted::contains).count();
            if (shared > 0) {
                scores.put(unit, shared);
            }
        }
        List<Unit> ranked = new ArrayList<>(bank.units.stream().filter(scores::containsKey).toList());
        ranked.sort(Comparator.comparing(scores::get, Comparator.reverseOrder()));
        ArrayNode results = NODES.arrayNode();
        int budget = body.path("max_tokens").asInt(4096);
        for (Unit unit : ranked) {
            budget -= words(unit.text()).size();
            if (budget < 0) {
                break;
            }
            results.add(unitNode(unit));
        }
        return ok(NODES.objectNode().set("results", results));
    }

    private Reply list(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body) {
        String documentId = query.get("document_id");
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        List<Unit> matching = bank.units.stream()
                .filter(unit -> documentId == null || unit.documentId().equals(documentId)).toList();
        ArrayNode items = NODES.arrayNode();
        matching.stream().skip(Math.max(0, offset)).limit(Math.max(0, limit)).forEach(unit -> items.add(unitNode(unit)));
        return ok(NODES.objectNode().<ObjectNode>set("items", items).put("total", matching.size())
                .put("limit", limit).put("offset", offset));
    }

    private Reply operation(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body) {
        String id = path.get("operation_id");
        Operation operation = bank.operations.get(id);
        ObjectNode reply = NODES.objectNode().put("operation_id", id);
        if (operation == null) {
            return ok(reply.put("status", "not_found"));
        }
        reply.put("status", operation.status()).put("operation_type", "retain");
        ArrayNode children = reply.putArray("child_operations");
        for (int i = 0; i < operation.children().size(); i++) {
            Operation child = operation.children().get(i);
            children.addObject().put("operation_id", child.id()).put("status", child.status()).put("sub_batch_index", i)
                    .put("items_count", child.itemsCount()).putNull("error_message");
        }
        return ok(reply);
    }

    private Reply deleteOperation(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body) {
        String id = path.get("operation_id");
        return bank.operations.remove(id) == null ? error(404, "Operation " + id + " not found")
                : ok(NODES.objectNode().put("success", true).put("operation_id", id));
    }

    private Reply document(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body) {
        Document document = bank.documents.get(path.get("document_id"));
        if (document == null) {
            return error(404, "Document " + path.get("document_id") + " not found");
        }
        long units = bank.units.stream().filter(unit -> unit.documentId().equals(document.id())).count();
        return ok(NODES.objectNode().put("id", document.id()).put("bank_id", bank.id)
                .put("original_text", document.originalText()).put("memory_unit_count", units)
                .put("created_at", document.createdAt()).put("updated_at", document.updatedAt()));
    }

    private Reply deleteDocument(Bank bank, Map<String, String> path, Map<String, String> query, JsonNode body) {
        String id = path.get("document_id");
        if (bank.documents.remove(id) == null) {
            return error(404, "Document " + id + " not found");
        }
        int before = bank.units.size();
        bank.units.removeIf(unit -> unit.documentId().equals(id));
        return ok(NODES.objectNode().put("success", true).put("document_id", id)
                .put("memory_units_deleted", before - bank.units.size()));
    }

    /** The OpenAPI description of the routes above and the schemas they name. */
    private ObjectNode openApi() {
        ObjectNode api = NODES.objectNode().put("openapi", "3.1.0");
        api.putObject("info").put("title", "Hindsight stand-in").put("version", "1.1.0");
        ObjectNode paths = api.putObject("paths");
        for (Route route : routes) {
            ObjectNode operation = (paths.has(route.template()) ? (ObjectNode) paths.get(route.template())
                    : paths.putObject(route.template())).putObject(route.method());
            if (route.request() != null) {
                operation.putObject("requestBody").set("content", content(route.request()));
            }
            operation.putObject("responses").putObject("200").put("description", "Successful Response")
                    .set("content", content(route.response()));
        }
        ObjectNode schemas = api.putObject("components").putObject("schemas");
        SCHEMAS.forEach((name, properties) -> {
            ObjectNode schema = schemas.putObject(name).put("type", "object");
            ObjectNode fields = schema.putObject("properties");
            properties.forEach((field, type) -> fields.set(field, type(type)));
        });
        return api;
    }

    private static ObjectNode content(String schema) {
        ObjectNode content = NODES.objectNode();
        content.putObject("application/json").set("schema", type(schema));
        return content;
    }

    private static ObjectNode type(String type) {
        if (type.endsWith("[]")) {
            return NODES.objectNode().put("type", "array").set("items", type(type.substring(0, type.length() - 2)));
        }
        return Character.isUpperCase(type.charAt(0)) ? NODES.objectNode().put("$ref", "#/components/schemas/" + type)
                : NODES.objectNode().put("type", type);
    }

    private static Map<String, Map<String, String>> schemas(String... namesAndProperties) {
        Map<String, Map<String, String>> schemas = new LinkedHashMap<>();
        for (int i = 0; i < namesAndProperties.length; i += 2) {
            Map<String, String> properties = new LinkedHashMap<>();
            for (String property : namesAndProperties[i + 1].split(" ")) {
                properties.put(property.split(":")[0], property.split(":")[1]);
            }
            schemas.put(namesAndProperties[i], properties);
        }
        return schemas;
    }

    private static ObjectNode unitNode(Unit unit) {
        return NODES.objectNode().put("id", unit.id()).put("text", unit.text()).put("type", "experience")
                .put("document_id", unit.documentId());
    }

    /** Lowercase words; each CJK ideograph counts as a word of its own. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(text.toLowerCase());
        while (matcher.find()) {
            words.add(matcher.group());
        }
        return words;
    }

    /** The template's {placeholders} filled from the path, or null when the path does not fit. */
    private static Map<String, String> match(String template, String path) {
        String[] expected = template.split("/");
        String[] actual = path.split("/", -1);
        if (expected.length != actual.length) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < expected.length; i++) {
            if (expected[i].startsWith("{") && !actual[i].isEmpty()) {
                values.put(expected[i].substring(1, expected[i].length() - 1), actual[i]);
            } else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        return values;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Reply ok(JsonNode body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, String detail) {
        return new Reply(status, NODES.objectNode().put("detail", detail));
    }
}
