package norterex;

/** How the compact changes view shows unchanged text: the number of lines kept around each change block. */
public final class CompactParams {
    /** Three lines of context, as git's own diffs have. */
    public static final CompactParams DEFAULT = new CompactParams(3);

    private final int contextLines;

    private CompactParams(int contextLines) {
        this.contextLines = contextLines;
    }

    int getContextLines() {
        return contextLines;
    }

    @Override
    public String toString() {
        return "contextLines=" + contextLines;
    }
}
