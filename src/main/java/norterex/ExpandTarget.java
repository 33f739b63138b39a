package norterex;

/** The hidden lines start..end to show, asked for from the view line {@code line}. */
final class ExpandTarget {
    final int line;
    final int start;
    final int end;

    ExpandTarget(int line, int start, int end) {
        this.line = line;
        this.start = start;
        this.end = end;
    }
}
