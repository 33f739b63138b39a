package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds where a changed line's region lines up in a two-sided line sequence, around a guessed place; null when nothing does well enough. */
public interface Aligner2 {
    @Nullable
    AlignmentResult2 align(@NotNull Sequence sequence, int start, int guessIndex, int guessStart, int guessLength);
}
