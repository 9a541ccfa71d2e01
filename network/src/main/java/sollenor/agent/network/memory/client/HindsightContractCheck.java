/*
 * Decides whether a parsed API description matches what the memory client calls: the info version
 * must be 1.1.0, six method and path pairs must be declared, and six named schemas must each
 * declare the listed properties. Lookups use path(), so an absent node yields a missing node and
 * makes the check return false instead of throwing.
 */
package sollenor.agent.network.memory.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

final class HindsightContractCheck {

    private HindsightContractCheck() {
    }

    static boolean supports(JsonNode api) {
        if (!api.path("info").path("version").asText().equals("1.1.0")) {
            return false;
        }
        final String bank = "/v1/default/banks/{bank_id}";
        for (String route : List.of(
                "post " + bank + "/memories",
                "post " + bank + "/memories/recall",
                "get " + bank + "/operations/{operation_id}",
                "delete " + bank + "/operations/{operation_id}/delete",
                "get " + bank + "/documents/{document_id}",
                "delete " + bank + "/documents/{document_id}")) {
            // Each entry is "method path", so a split at the first space gives parts[0]="post" and
            // parts[1]="/v1/default/banks/{bank_id}/memories"; the method is then looked up under
            // that path's entry.
            String[] parts = route.split(" ", 2);
            if (!api.path("paths").path(parts[1]).path(parts[0]).isObject()) {
                return false;
            }
        }
        JsonNode schemas = api.path("components").path("schemas");
        // The conjunction short-circuits, so the first schema lacking a field ends the check.
        return fields(schemas, "RetainRequest", "items", "async", "operation_id")
                && fields(schemas, "RetainResponse", "success", "bank_id", "async", "operation_id", "operation_ids")
                && fields(schemas, "MemoryItem", "content", "timestamp", "document_id", "update_mode")
                && fields(schemas, "RecallRequest", "query", "types", "max_tokens", "budget")
                && fields(schemas, "RecallResult", "text", "type", "document_id")
                && fields(schemas, "OperationStatusResponse", "operation_id", "status", "child_operations");
    }

    /**
     * Returns true only if every listed field is an object under the schema's properties; an
     * unknown schema name makes every field fail.
     */
    private static boolean fields(JsonNode schemas, String name, String... fields) {
        JsonNode properties = schemas.path(name).path("properties");
        for (String field : fields) {
            if (!properties.path(field).isObject()) {
                return false;
            }
        }
        return true;
    }
}
