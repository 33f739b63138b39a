package norterex;

import org.jetbrains.annotations.Nullable;

/** Lines {@code start} to {@code end} (exclusive) of a file: of the primary pair if {@code source} is null. */
public record SourceRange(@Nullable MoveMatchSource source, int start, int end) {
    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmpty() {
        return start >= end;
    }

    /** Whether the range holds lines of the shown (primary) file pair. */
    public boolean isValid() {
        return source == null && start < end;
    }
}
