package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One editor's part of a {@link VirtualBlock}: the block key, the editor's lines [lineStart, lineEnd) and the
 * visual lines [virtualStart, virtualEnd] they take in that editor.
 */
final class BlockRange {
    /** The editor's key of the block's lines ({@link BlockEditor#getLineKey}). */
    final Object key;
    final int lineStart;
    final int lineEnd;
    final int virtualStart;
    final int virtualEnd;

    BlockRange(Object key, int lineStart, int lineEnd, int virtualStart, int virtualEnd) {
        this.key = key;
        this.lineStart = lineStart;
        this.lineEnd = lineEnd;
        this.virtualStart = virtualStart;
        this.virtualEnd = virtualEnd;
    }

    @Override
    @NotNull
    public String toString() {
        return "[" + lineStart + ", " + lineEnd + ") -> [" + virtualStart + ", " + virtualEnd + "]";
    }
}
