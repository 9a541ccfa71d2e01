/*
 * One row of the session catalog: updatedAt orders listings, and touch sets preview to at most 80
 * stripped characters.
 */
package sollenor.agent.agents.session.dto;

import java.time.Instant;

public record SessionSummaryDto(String id,
                                SessionKind kind,
                                String projectId,
                                String title,
                                String preview,
                                Instant createdAt,
                                Instant updatedAt,
                                SessionStatus status) {
}
