package norterex;

/**
 * Receives a {@link ParsedDocument}: ranges of its text, as offsets into {@link ParsedDocument#getText()}, in the
 * order they are shown. The markup characters lie outside all ranges.
 */
public interface MarkupListener {
    void appendRange(int start, int end);

    void applyRangeStyle(int start, int end, boolean bold, boolean italic, boolean underline, boolean strikeThrough);

    void appendLinkRange(int start, int end, String link);

    /** The line that follows is a bullet point; the range is its bullet marker, which is not shown. */
    void clearBullet(int startPos, int endPos);
}
