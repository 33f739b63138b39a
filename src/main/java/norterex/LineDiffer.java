/*
 * Scores how well a block of line pairs aligns around a start index. It grows outward from the
 * start over runs of equal lines and over the mismatched lines between them. computeAlignment adds
 * line lengths to ChunkBuilders and run lengths to runChunk, and after each new run it passes the
 * current span to AlignmentBuilder. align then returns a slice with the builder's score, or null
 * when that score is below the low threshold. Each position compares left[i] with right[i]; a null
 * left line never counts as equal.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LineDiffer implements Aligner2 {
    /**
     * Shared instance; its low threshold of 0.40 is the cutoff below which align returns null.
     */
    public static final LineDiffer DEFAULT = new LineDiffer(0.40, 0.90);

    private final double lowThreshold;
    private final double highThreshold;

    public LineDiffer(double lowThreshold, double highThreshold) {
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
    }

    @Override
    @Nullable
    public AlignmentResult2 align(@NotNull Sequence sequence, int start, int guessIndex, int guessStart,
                                  int guessLength) {
        AlignmentBuilder builder = new AlignmentBuilder(lowThreshold, highThreshold, guessIndex, guessStart);
        computeAlignment(sequence, start, guessLength, builder);
        // For example a score of 0.3 with DEFAULT's 0.40 yields null.
        if (builder.score < lowThreshold) {
            return null;
        }
        return new AlignmentResult2(builder.score, Sequence.slice(sequence, builder.start, builder.length));
    }

    private void computeAlignment(Sequence sequence, int start, int guessLength, AlignmentBuilder builder) {
        ChunkBuilder leftChunk = new ChunkBuilder();
        ChunkBuilder rightChunk = new ChunkBuilder();
        ChunkBuilder runChunk = new ChunkBuilder();
        final String[] left = sequence.getLeft();
        final String[] right = sequence.getRight();
        final int length = sequence.length();
        // Precondition: start must index a line pair inside the sequence.
        Check.isTrue(0 <= start && start < length);
        Counter matchRun = new Counter(0);
        // Find the unmodified run around the start line.
        int leftIndex = skipEqualBefore(start, sequence, leftChunk, rightChunk, matchRun);
        int rightIndex = skipEqualAfter(start + 1, sequence, leftChunk, rightChunk, matchRun);
        // If the start pair differs, the run is 0 and nothing is appended, but addAlignment is
        // still called once for the empty span.
        appendRun(runChunk, matchRun);
        // The span passed is the inclusive range already consumed, leftIndex+1 to rightIndex-1.
        builder.addAlignment(guessLength, leftChunk, rightChunk, runChunk, leftIndex + 1, rightIndex - 1);
        // Extend outward over the remaining unmodified runs.
        while (leftIndex >= 0 || rightIndex < length) {
            // Skip mismatches before, then the next unmodified run.
            if (leftIndex >= 0) {
                String left1 = left[leftIndex];
                String right1 = right[leftIndex];
                // Holds because skipEqualBefore stopped at a pair that is not an equal, non-null
                // pair.
                Check.isTrue(left1 == null || right1 == null || !Objects.equals(left1, right1));
                // Consumes mismatched pairs downward. addMismatch returns false at an equal pair,
                // which ends the loop. Mismatch lengths go into leftChunk only.
                while (leftIndex >= 0 && addMismatch(left[leftIndex], right[leftIndex],
                        leftChunk)) leftIndex--;
                // Reset so each run's length is recorded on its own in runChunk.
                matchRun.set(0);
                leftIndex = skipEqualBefore(leftIndex, sequence, leftChunk, rightChunk, matchRun);
                // A new candidate span is offered only when a non-empty run was found.
                if (appendRun(runChunk, matchRun)) {
                    builder.addAlignment(guessLength, leftChunk, rightChunk, runChunk, leftIndex + 1, rightIndex - 1);
                }
            }
            // Skip mismatches after, then the next unmodified run.
            if (rightIndex < length) {
                String left1 = left[rightIndex];
                String right1 = right[rightIndex];
                Check.isTrue(left1 == null || right1 ==null || !Objects.equals(left1, right1));
                // Mirror of the downward step, moving up. Mismatch lengths here also go into
                // leftChunk.
                while (rightIndex < length && addMismatch(left[rightIndex], right[rightIndex],
                        leftChunk)) rightIndex++;
                matchRun.set(0);
                rightIndex = skipEqualAfter(rightIndex, sequence, leftChunk, rightChunk, matchRun);
                if (appendRun(runChunk, matchRun)) {
                    builder.addAlignment(guessLength, leftChunk, rightChunk, runChunk, leftIndex + 1, rightIndex - 1);
                }
            }
        }
        // A negative score after the walk leads to one more addAlignment over the whole consumed
        // span.
        if (builder.score < 0) {
            builder.addAlignment(guessLength, leftChunk, rightChunk, runChunk, leftIndex + 1, rightIndex - 1);
        }
    }

    /**
     * Returns whether a run was recorded, so the callers know whether to offer a new span.
     */
    private static boolean appendRun(ChunkBuilder runChunk, Counter matchRun) {
        if (matchRun.get() <= 0) return false;
        runChunk.add(matchRun.get());
        return true;
    }

    private static int skipEqualBefore(int start, Sequence sequence, ChunkBuilder leftChunk, ChunkBuilder rightChunk,
                                       Counter matchRun) {
        final String[] left = sequence.getLeft();
        final String[] right = sequence.getRight();
        int leftIndex = start;
        while (leftIndex >= 0) {
            String leftLine = left[leftIndex];
            // A null left line stops the run even when the right line is null too.
            if (leftLine != null && Objects.equals(leftLine, right[leftIndex])) {
                matchRun.increment();
                // Both sides receive the same length because the two lines are equal.
                leftChunk.add(leftLine.length());
                rightChunk.add(leftLine.length());
                leftIndex--;
            } else {
                break;
            }
        }
        // Returns the first index below the run that is not an equal pair, or -1 when the run
        // reaches the top.
        return leftIndex;
    }

    private static boolean addMismatch(@Nullable String leftElement,
                                       @Nullable String rightElement,
                                       @NotNull ChunkBuilder chunk) {
        // Equal elements, including both null, count as the end of the mismatches.
        if (Objects.equals(leftElement, rightElement)) return false;
        if (leftElement != null && rightElement != null) {
            // When both lines are present the longer length is added; for example "abc" against
            // "de" adds 3.
            chunk.add(Math.max(leftElement.length(), rightElement.length()));
        } else if (leftElement != null) {
            chunk.add(leftElement.length());
        } else {
            // rightElement is non-null here, because both-null was caught by the equality check
            // above.
            chunk.add(rightElement.length());
        }
        return true;
    }

    private static int skipEqualAfter(int start, Sequence sequence, ChunkBuilder leftChunk, ChunkBuilder rightChunk,
                                      Counter matchRun) {
        final String[] left = sequence.getLeft();
        final String[] right = sequence.getRight();
        final int length = sequence.length();
        int rightIndex = start;
        while (rightIndex < length) {
            String leftLine = left[rightIndex];
            if (leftLine != null && Objects.equals(leftLine, right[rightIndex])) {
                matchRun.increment();
                leftChunk.add(leftLine.length());
                rightChunk.add(leftLine.length());
                rightIndex++;
            } else {
                break;
            }
        }
        // Returns the first index above the run that is not an equal pair, or length when the run
        // reaches the end.
        return rightIndex;
    }
}
