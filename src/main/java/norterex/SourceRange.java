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

    public boolean isValid() {
        return start < end;
    }
}
