package norterex;

import org.jetbrains.annotations.NotNull;

/** A styled token of a line; offsets are relative to the line. */
public record TokenSpan(int start, int end, @NotNull TokenStyle style) {
}
