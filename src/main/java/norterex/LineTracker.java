/*
 * Used by AbstractDiffAlgorithm.buildChangeLists to map character offsets to line and column.
 * State carries over between advanceTo calls, so offsets must be passed in nondecreasing order;
 * the first offset gets column 0 because columnIndex starts at -1.
 */
package norterex;

/**
 * Tracks line and column while advancing through the text offset by offset.
 */
public class LineTracker {
    private final String text;
    private int lastOffset = -1;
    private boolean previousCR;
    private boolean previousLF;
    public int lineIndex;
    int columnIndex = -1;
    int previousLineLength = -1;
    boolean atEnd;
    boolean atLineStart;

    public LineTracker(String text) {
        this.text = text;
    }

    public void advanceTo(int offset) {
        for(int i = this.lastOffset + 1; i <= offset; ++i) {
            this.atLineStart = this.previousLF || this.previousCR && (i >= this.text.length() || this.text.charAt(i) != '\n');
            if (this.atLineStart) {
                this.previousLineLength = this.columnIndex + 1;
                ++this.lineIndex;
                this.columnIndex = 0;
            } else {
                ++this.columnIndex;
            }

            // An offset at or past the text length is still counted as a column, then atEnd is set
            // and the walk stops.
            if (i >= this.text.length()) {
                this.atEnd = true;
                break;
            }

            this.previousCR = this.text.charAt(i) == '\r';
            this.previousLF = this.text.charAt(i) == '\n';
        }

        this.lastOffset = offset;
    }
}
