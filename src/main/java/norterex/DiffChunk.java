package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A changed region of two sequences; ends are inclusive, an empty side ends one before its start.
 * The callers read it as first/second, left/right or getLeft/getRight; all name the same ends.
 */
public record DiffChunk(@NotNull String kind, int leftStart, int leftEnd, int rightStart, int rightEnd) {

    public int leftCount() {
        return leftEnd - leftStart + 1;
    }

    public int rightCount() {
        return rightEnd - rightStart + 1;
    }

    public int firstStart() {
        return leftStart;
    }

    public int firstEnd() {
        return leftEnd;
    }

    public int secondStart() {
        return rightStart;
    }

    public int secondEnd() {
        return rightEnd;
    }

    public int firstCount() {
        return leftCount();
    }

    public int secondCount() {
        return rightCount();
    }

    public int leftPending() {
        return leftCount();
    }

    public int rightPending() {
        return rightCount();
    }

    public int getLeftStart() {
        return leftStart;
    }

    public int getLeftEnd() {
        return leftEnd;
    }

    public int getRightStart() {
        return rightStart;
    }

    public int getRightEnd() {
        return rightEnd;
    }

    public int getLeftLength() {
        return leftCount();
    }

    public int getRightLength() {
        return rightCount();
    }

    public int getStart() {
        return leftStart;
    }

    public int getEnd() {
        return leftEnd;
    }

    @NotNull
    public String getKind() {
        return kind;
    }
}
