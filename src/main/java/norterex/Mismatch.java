package norterex;

import org.jetbrains.annotations.NotNull;

/** The inner-line changes of a modified block that starts at the given lines. */
public record Mismatch(int leftStart, int rightStart, @NotNull DiffResult2 result) {
}
