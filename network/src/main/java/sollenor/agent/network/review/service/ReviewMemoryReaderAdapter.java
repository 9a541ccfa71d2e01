/*
 * Builds a read-only snapshot of one owner's review memory for review generation, once review is
 * confirmed as enabled for that owner. Active goals, recalled actions and recalled observations
 * are each mapped into ReviewGenerationRequest records, and both recall queries are given the same
 * clock reading.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.agents.review.ReviewGenerationRequest;
import sollenor.agent.agents.review.ReviewMemoryReader;
import sollenor.agent.network.review.repository.ReviewCoachRepository;

import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ReviewMemoryReaderAdapter implements ReviewMemoryReader {
  private final ReviewAuthorizationService authorization;
  private final ReviewGoalService goals;
  private final ReviewCoachRepository repository;
  private final Clock automationClock;

  @Override
  @Transactional(readOnly = true)
  public Snapshot readForAuthorizedReview(String owner) {
    // This check runs before any data is read for the owner.
    authorization.requireEnabled(owner);
    // A single instant is taken so that action and observation recall use the same cutoff moment.
    Instant now = automationClock.instant();
    return new Snapshot(
        goals.list(owner).stream()
            .filter(g -> "ACTIVE".equals(g.state()))
            .map(
                g ->
                    new ReviewGenerationRequest.Goal(
                        g.id(), g.title(), g.constraintText(), g.successCriterion()))
            .toList(),
        repository.recallActions(owner, now).stream()
            .map(
                a ->
                    new ReviewGenerationRequest.HistoryAction(
                        a.id(),
                        a.topicKey(),
                        a.title(),
                        a.state(),
                        a.checkOn() == null ? "" : a.checkOn().toString(),
                        a.feedback()))
            .toList(),
        repository.recallObservations(owner, now).stream()
            .map(
                o ->
                    new ReviewGenerationRequest.Observation(
                        o.id(), o.topicKey(), o.content(), o.uncertainty()))
            .toList());
  }
}
