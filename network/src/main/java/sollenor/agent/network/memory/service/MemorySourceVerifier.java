/*
 * Re-checks a stored memory source against the live session catalog and transcript before use. The
 * turn snapshot is returned only when the source still matches in full, and null is returned
 * otherwise.
 */
package sollenor.agent.network.memory.service;

import sollenor.agent.agents.memory.MemorySourcePolicy;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.SessionKind;
import sollenor.agent.agents.session.dto.SessionSummaryDto;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.network.memory.repository.MemorySyncRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MemorySourceVerifier {
    private final TranscriptService transcript;
    private final SessionCatalogService sessions;

    public TranscriptService.TurnSnapshot read(MemorySyncRepository.SourceRow source) {
        try {
            SessionSummaryDto session = sessions.requireActive(source.session());
            // Only general sessions outside any project are eligible.
            if (session.kind() != SessionKind.GENERAL || session.projectId() != null) return null;
            TranscriptService.TurnSnapshot turn = transcript.readMemoryTurn(source.session(), source.turn());
            TranscriptMessageDto user = turn.user();
            // The source is stale if the user message is missing or incomplete, or if its id,
            // creation time or content hash differ. It is also stale if MemorySourcePolicy no
            // longer accepts the text.
            if (user == null || user.status() != TranscriptMessageDto.MessageStatus.COMPLETED
                    || !source.message().equals(user.id()) || !source.occurredAt().equals(user.createdAt())
                    || !MemorySourcePolicy.eligibleText(user.content())
                    || !source.hash().equals(MemorySourcePolicy.hash(user.content()))) return null;
            return turn;
        } catch (RuntimeException exception) {
            // Any lookup failure is logged by exception type only and treated as a mismatch, so
            // the caller gets null instead of an exception.
            log.warn("经历来源不可核对，停止该来源：errorType={}", exception.getClass().getSimpleName());
            return null;
        }
    }
}
