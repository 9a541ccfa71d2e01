package sollenor.agent.agents.review;

/**
 * Turns a review request into a draft through the model the request names.
 */
public interface ReviewGenerator {

    ReviewDraft generate(ReviewGenerationRequest request);

    class ReviewGenerationException extends RuntimeException {

        public enum Kind {
            TIMEOUT, INVALID, UNAVAILABLE, CANCELLED
        }

        private final Kind kind;

        public ReviewGenerationException(Kind kind, String message) {
            super(message);
            this.kind = kind;
        }

        public Kind kind() {
            return kind;
        }
    }
}
