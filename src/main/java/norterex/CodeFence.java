package norterex;

/**
 * The opening line of a fenced markdown code block: its marker character and how many of them open it.
 */
final class CodeFence {
    private final char marker;
    private final int minLength;

    CodeFence(char marker, int minLength) {
        this.marker = marker;
        this.minLength = minLength;
    }

    char getMarker() {
        return marker;
    }

    /** The fewest markers that close the block. */
    int getMinLength() {
        return minLength;
    }
}
