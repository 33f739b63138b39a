package norterex;

/**
 * How similar two changes are: {@code distance} is the share of their token weight that does not
 * match (0 for equal), negative if they were not compared.
 */
final class SimilarityResult {
    private final double threshold;
    private final double distance;

    SimilarityResult(double threshold, double distance) {
        this.threshold = threshold;
        this.distance = distance;
    }

    double getThreshold() {
        return threshold;
    }

    /** The similarity, from 0 to 1, or -1 if the changes were not compared. */
    double getScore() {
        return distance < 0 ? -1.0 : 1.0 - distance;
    }

    double score() {
        return getScore();
    }

    double cost() {
        return getScore();
    }

    /** Whether the changes were compared and are similar enough. */
    boolean isScored() {
        return distance >= 0 && 1.0 - distance >= threshold;
    }

    boolean isSimilar() {
        return isScored();
    }

    boolean isMatch() {
        return isScored();
    }
}
