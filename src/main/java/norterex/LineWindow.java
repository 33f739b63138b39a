package norterex;

import org.jetbrains.annotations.NotNull;

/** A part of a block in lines relative to the block's start; ends exclusive. */
record LineWindow(int leftStart, int leftEnd, int rightStart, int rightEnd) {
    @NotNull
    static LineWindow of(@NotNull ChangeRange part, @NotNull ChangeRange whole) {
        return new LineWindow(part.leftStart() - whole.leftStart(), part.leftEnd() + 1 - whole.leftStart(),
                part.rightStart() - whole.rightStart(), part.rightEnd() + 1 - whole.rightStart());
    }
}
