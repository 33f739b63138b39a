package norterex;

/** The extra line that stands for a run of lines the compact changes view hides: lines {@code [firstLine, endLine)}. */
public final class HiddenLines {
    private final int count;
    private final int firstLine;
    private final int endLine;

    public HiddenLines(int count, int firstLine, int endLine) {
        this.count = count;
        this.firstLine = firstLine;
        this.endLine = endLine;
    }

    public int getCount() {
        return count;
    }

    public int getFirstLine() {
        return firstLine;
    }

    public int getEndLine() {
        return endLine;
    }

    @Override
    public String toString() {
        return count + " lines hidden [" + firstLine + "-" + endLine + ")";
    }
}
