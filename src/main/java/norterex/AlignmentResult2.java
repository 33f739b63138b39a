package norterex;

import org.jetbrains.annotations.NotNull;

/** An alignment found by an Aligner2: its score (share of matching characters) and the lines it covers. */
public final class AlignmentResult2 {
    final double score;
    @NotNull
    final Sequence lines;

    AlignmentResult2(double score, @NotNull Sequence lines) {
        this.score = score;
        this.lines = lines;
    }
}
