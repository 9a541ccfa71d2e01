/*
 * Records user feedback on suggested actions and corrections to observations, and lists both for
 * an owner. feedback and correct follow the same order: validate the owner and input, check the
 * request id, fingerprint the serialized request, and return a stored response if that request was
 * already handled. Otherwise they check the expected revision, write the change and reread the
 * entity. The reread result's JSON is then stored for later replays. The ObjectMapper serves both
 * the fingerprint and the stored replay responses.
 */
package sollenor.agent.network.review.service;

import sollenor.agent.network.review.dto.ReviewMemoryDtos.ActionView;
import sollenor.agent.network.review.dto.ReviewMemoryDtos.CorrectionRequest;
import sollenor.agent.network.review.dto.ReviewMemoryDtos.FeedbackRequest;
import sollenor.agent.network.review.dto.ReviewMemoryDtos.MemoryView;
import sollenor.agent.network.review.dto.ReviewMemoryDtos.ObservationView;
import sollenor.agent.network.review.repository.ReviewMemoryRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ReviewMemoryService {
  private final ReviewMemoryRepository repository;
  private final ObjectMapper mapper;
  private final Clock automationClock;
  /**
   * Every decision that feedback accepts; any other value, or null, is rejected before anything is
   * read.
   */
  private static final Set<String> DECISIONS =
      Set.of(
          "ACCEPTED",
          "DECLINED",
          "DEFERRED",
          "COMPLETED",
          "PARTIAL",
          "NOT_DONE",
          "UNKNOWN",
          "ARCHIVED");
  /**
   * Decisions that report an outcome rather than a choice about the suggestion.
   */
  private static final Set<String> RESULTS = Set.of("COMPLETED", "PARTIAL", "NOT_DONE", "UNKNOWN");
  /**
   * Action states that count as taken up; an outcome from RESULTS may only be reported from one of
   * these.
   */
  private static final Set<String> ADOPTED =
      Set.of("ACCEPTED", "COMPLETED", "PARTIAL", "NOT_DONE", "UNKNOWN");

  @Transactional(readOnly = true)
  public MemoryView list(String owner) {
    ReviewPolicy.requireOwner(owner);
    return new MemoryView(
        repository.actions(owner), repository.observations(owner, automationClock.instant()));
  }

  @Transactional
  public ActionView feedback(String owner, String id, FeedbackRequest input) {
    ReviewPolicy.requireOwner(owner);
    // A null decision is swapped for "" because Set.of collections throw on contains(null).
    // Revisions below 1 are rejected outright.
    if (input == null
        || input.expectedRevision() < 1
        || !DECISIONS.contains(input.decision() == null ? "" : input.decision()))
      throw new IllegalArgumentException("请选择有效的建议反馈与版本");
    requestId(input.requestId());
    // The whole input, including its revision and request id, is fingerprinted, so a replay
    // matches only an identical payload.
    String fingerprint = ReviewPolicy.fingerprint(json(input));
    // a repeated request with the same payload gets the stored response
    Optional<String> replay = repository.response(owner, input.requestId(), id, fingerprint);
    // Replay is checked before the revision test, so a retry after a successful write returns the
    // stored view instead of failing on the revision that write advanced.
    if (replay.isPresent()) return read(replay.get(), ActionView.class);
    ActionView old = repository.action(owner, id);
    // Optimistic check: for example, stored revision 3 with expected revision 2 is rejected, and
    // archived actions cannot change at all.
    if (old.revision() != input.expectedRevision() || "ARCHIVED".equals(old.state()))
      throw new IllegalArgumentException("建议已变化或已归档，请刷新后重试");
    // For example, an action in DECLINED cannot take COMPLETED, but one in ACCEPTED can.
    if (RESULTS.contains(input.decision()) && !ADOPTED.contains(old.state()))
      throw new IllegalArgumentException("请先明确采纳建议，再报告行动结果");
    // A null title keeps the old one, but an explicit empty string replaces it and is then
    // rejected by the blank check below.
    String title = input.title() == null ? old.title() : text(input.title(), 200);
    String criterion = input.criterion() == null ? old.criterion() : text(input.criterion(), 300);
    if (title.isBlank() || criterion.isBlank())
      throw new IllegalArgumentException("行动与检查标准不能为空");
    LocalDate check = input.checkOn() == null ? old.checkOn() : input.checkOn();
    // A null date skips the range check. A date more than one year after today, in the clock's
    // zone, is rejected.
    if (check != null
        && (check.isBefore(LocalDate.of(2000, 1, 1))
            || check.isAfter(LocalDate.now(automationClock).plusYears(1))))
      throw new IllegalArgumentException("检查日期不在有效范围内");
    Instant now = automationClock.instant();
    repository.feedback(
        owner,
        old,
        input.decision(),
        title,
        criterion,
        check,
        text(input.feedback(), 500),
        now,
        "DECLINED".equals(input.decision()) ? now.plus(Duration.ofDays(30)) : null);
    // Rereading returns what the repository actually stored, including the new revision, and that
    // is also what replays will see.
    ActionView result = repository.action(owner, id);
    // Runs in the same transaction as the write, so the change and its replay record commit or
    // roll back together.
    repository.remember(owner, input.requestId(), id, fingerprint, json(result), now);
    return result;
  }

  @Transactional
  public ObservationView correct(String owner, String id, CorrectionRequest input) {
    ReviewPolicy.requireOwner(owner);
    if (input == null
        || input.expectedRevision() < 1
        || !Set.of("CORRECTED", "REJECTED")
            .contains(input.decision() == null ? "" : input.decision()))
      throw new IllegalArgumentException("请选择有效的观察处置与版本");
    requestId(input.requestId());
    String fingerprint = ReviewPolicy.fingerprint(json(input));
    // a repeated request with the same payload gets the stored response
    Optional<String> replay = repository.response(owner, input.requestId(), id, fingerprint);
    if (replay.isPresent()) return read(replay.get(), ObservationView.class);
    ObservationView old = repository.observation(owner, id, automationClock.instant());
    if (old.revision() != input.expectedRevision())
      throw new IllegalArgumentException("观察已变化，请刷新后重试");
    String correction = text(input.correction(), 500);
    // REJECTED may carry an empty correction; CORRECTED needs text.
    if ("CORRECTED".equals(input.decision()) && correction.isBlank())
      throw new IllegalArgumentException("请填写纠正说明");
    repository.correct(owner, old, input.decision(), correction);
    ObservationView result = repository.observation(owner, id, automationClock.instant());
    repository.remember(owner, input.requestId(), id, fingerprint, json(result), automationClock.instant());
    return result;
  }

  private void requestId(String value) {
    // The whole id must be 8 to 128 letters, digits, underscores or hyphens.
    if (value == null || !value.matches("[a-zA-Z0-9_-]{8,128}"))
      throw new IllegalArgumentException("反馈请求标识无效");
  }

  private String text(String value, int max) {
    // Null becomes "", and the length limit is measured after stripping. A NUL character anywhere
    // is rejected.
    String result = value == null ? "" : value.strip();
    if (result.length() > max || result.indexOf(0) >= 0)
      throw new IllegalArgumentException("反馈内容过长或含无效字符");
    return result;
  }

  private String json(Object value) {
    try {
      return mapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // A serialization failure is reported as bad input.
      throw new IllegalArgumentException("反馈格式无效");
    }
  }

  private <T> T read(String value, Class<T> type) {
    try {
      return mapper.readValue(value, type);
    } catch (JsonProcessingException e) {
      // A stored response that no longer parses is server-side data, so it surfaces as a state
      // error, not an input error.
      throw new IllegalStateException("反馈记录格式无效");
    }
  }
}
