/*
 * SessionCatalogService.create gives every session the GENERAL kind.
 */
package sollenor.agent.agents.session.dto;

public enum SessionKind {
    GENERAL
}
