/*
 * Only ACTIVE sessions appear in listings or pass requireActive.
 */
package sollenor.agent.agents.session.dto;

public enum SessionStatus {
    ACTIVE, ARCHIVED
}
