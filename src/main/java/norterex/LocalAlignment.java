package norterex;

import org.jetbrains.annotations.NotNull;

/** The best local alignment of two token sequences and its score. */
record LocalAlignment(int length, @NotNull IndexRange leftRange, @NotNull IndexRange rightRange, boolean ambiguous) {
}
