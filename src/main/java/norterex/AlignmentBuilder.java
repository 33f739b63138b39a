package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the best of the candidate alignments a LineDiffer offers while it extends a region outward: a candidate's score is
 * the share of the region's characters on matching rows. A candidate is taken when it scores better, when it is larger
 * and scores at least the high threshold, or when it is the guessed region (guessStart, guessLength) scoring at least
 * the low one. score stays negative until the first candidate.
 */
final class AlignmentBuilder {
    private final double lowThreshold;
    private final double highThreshold;
    /** The row the guess is about; the region always holds the row the alignment started at. */
    final int guessIndex;
    private final int guessStart;

    double score = -1;
    int start;
    int length;

    AlignmentBuilder(double lowThreshold, double highThreshold, int guessIndex, int guessStart) {
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        this.guessIndex = guessIndex;
        this.guessStart = guessStart;
    }

    /** Offers the rows from..to (inclusive): left holds the sizes of all its rows, right those of its matching rows, runs its runs of matching rows. */
    void addAlignment(int guessLength, @NotNull ChunkBuilder left, @NotNull ChunkBuilder right, @NotNull ChunkBuilder runs, int from, int to) {
        final int candidateLength = Math.max(0, to - from + 1);
        final double candidate = left.total() == 0 ? 0 : (double) right.total() / left.total();
        final boolean guessed = from == guessStart && candidateLength == guessLength && candidate >= lowThreshold;
        if (score < 0 || candidate > score || candidate >= highThreshold && candidateLength > length || guessed) {
            score = candidate;
            start = from;
            length = candidateLength;
        }
    }
}
