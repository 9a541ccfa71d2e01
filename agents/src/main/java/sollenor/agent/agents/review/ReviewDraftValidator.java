/*
 * Filters a model-written ReviewDraft against the ReviewGenerationRequest it was made from.
 * validate first collects the ids the request offers: citable evidence and narrative ids, plus
 * goal, method and history action ids. It then rebuilds each observation, action and follow-up.
 * Text fields are stripped and cut to fixed lengths, foreign references are blanked or the item is
 * dropped, and cited ids are narrowed to known ones. An item left with blank text or no citation
 * is dropped, and each list is then cut to its cap.
 */
package sollenor.agent.agents.review;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps only what the request backs: every item must cite evidence or narratives of the request,
 * goals, methods and earlier actions must be the request's own, and counts and lengths are capped.
 */
public final class ReviewDraftValidator {
    private static final int MAX_OBSERVATIONS = 5;
    private static final int MAX_ACTIONS = 3;
    private static final int MAX_FOLLOW_UPS = 3;
    private static final int MAX_TEXT = 300;
    /**
     * Used when an action's checkAfterDays is null or outside 1 to 30; for example 0 and 45 both
     * become 7, while 14 stays 14.
     */
    private static final int DEFAULT_CHECK_DAYS = 7;

    private ReviewDraftValidator() {
    }

    public record Result(ReviewDraft draft) {
    }

    /**
     * A null draft yields an empty draft with a blank coverage note rather than an exception.
     */
    public static Result validate(ReviewGenerationRequest request, ReviewDraft draft) {
        Set<String> cited = new HashSet<>(citableIds(request));
        Set<String> goals = new HashSet<>();
        request.goals().forEach(goal -> goals.add(goal.id()));
        Set<String> methods = new HashSet<>();
        request.methods().forEach(method -> methods.add(method.id()));
        Set<String> history = new HashSet<>();
        request.history().forEach(action -> history.add(action.id()));
        if (draft == null) {
            return new Result(new ReviewDraft("", List.of(), List.of(), List.of()));
        }
        // The order is map, then filter, then limit, so the cap counts only surviving items and a
        // dropped first item does not take one of the five places.
        List<ReviewDraft.Observation> observations = items(draft.observations()).stream()
                .map(item -> new ReviewDraft.Observation(clip(item.topicKey(), 64), clip(item.kind(), 32),
                        clip(item.text(), MAX_TEXT), clip(item.uncertainty(), 120), known(item.evidenceIds(), cited)))
                .filter(item -> !item.text().isBlank() && !item.evidenceIds().isEmpty())
                .limit(MAX_OBSERVATIONS).toList();
        // A goalId or methodId that the request does not list becomes an empty string, but the
        // action is kept; only blank text or no known citation drops it.
        List<ReviewDraft.Action> actions = items(draft.actions()).stream()
                .map(item -> new ReviewDraft.Action(clip(item.topicKey(), 64),
                        goals.contains(item.goalId()) ? item.goalId() : "", clip(item.text(), MAX_TEXT),
                        clip(item.rationale(), MAX_TEXT), clip(item.successCriterion(), MAX_TEXT),
                        methods.contains(item.methodId()) ? item.methodId() : "",
                        item.checkAfterDays() == null || item.checkAfterDays() < 1 || item.checkAfterDays() > 30
                                ? DEFAULT_CHECK_DAYS : item.checkAfterDays(),
                        known(item.evidenceIds(), cited)))
                .filter(item -> !item.text().isBlank() && !item.evidenceIds().isEmpty())
                .limit(MAX_ACTIONS).toList();
        // A follow-up that names an actionId is kept only when that id is one of the request's
        // history actions. The raw, unstripped id is compared, so surrounding spaces make it
        // unknown. A null or blank actionId is allowed and clips to an empty string.
        List<ReviewDraft.FollowUp> followUps = items(draft.followUps()).stream()
                .filter(item -> item.actionId() == null || item.actionId().isBlank() || history.contains(item.actionId()))
                .map(item -> new ReviewDraft.FollowUp(clip(item.actionId(), 128), clip(item.text(), MAX_TEXT),
                        known(item.evidenceIds(), cited)))
                .filter(item -> !item.text().isBlank() && !item.evidenceIds().isEmpty())
                .limit(MAX_FOLLOW_UPS).toList();
        // The coverage note is only stripped and cut to 500 chars; it needs no citation.
        return new Result(new ReviewDraft(clip(draft.coverageNote(), 500), observations, actions, followUps));
    }

    /** The ids an item may cite: the request's evidence, then its narratives. */
    static List<String> citableIds(ReviewGenerationRequest request) {
        // Overlap between evidence and narrative ids does no harm, because validate copies this
        // list into a set; null narratives add nothing.
        List<String> ids = new ArrayList<>();
        request.evidence().forEach(value -> ids.add(value.id()));
        if (request.narratives() != null) {
            request.narratives().forEach(value -> ids.add(value.id()));
        }
        return ids;
    }

    private static <T> List<T> items(List<T> values) {
        return values == null ? List.of() : values.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Keeps cited ids in first-seen order, minus unknown ones and repeats: with citable e1 and e2,
     * [e2, x, e2] becomes [e2]. A null list gives an empty one, so the item then fails the
     * citation filter.
     */
    private static List<String> known(List<String> ids, Set<String> cited) {
        return ids == null ? List.of() : ids.stream().filter(cited::contains).distinct().toList();
    }

    /**
     * Null becomes empty. Otherwise whitespace is stripped first and the text is then cut to max
     * chars, so " abc " with max 2 gives "ab".
     */
    private static String clip(String value, int max) {
        String text = value == null ? "" : value.strip();
        return text.length() > max ? text.substring(0, max) : text;
    }
}
