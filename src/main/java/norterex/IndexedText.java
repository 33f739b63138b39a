/*
 * Holds a text with token start offsets and per-line start and end arrays, and answers offset
 * queries by token index. Indices past the last token resolve to the text length, so callers can
 * ask for the boundary one past the end without a range check.
 */
package norterex;

public class IndexedText {
  private final TokenOffsets tokens;
  private final int lineCount;
  final int[] lineStarts;
  private final String text;
  private final int textLength;
  final int[] lineEnds;
  private final int flags;

  protected IndexedText(TokenOffsets tokens, int[] lineStarts, String text, int[] lineEnds, int flags) {
    Check.check(tokens.size() == lineStarts.length);
    this.tokens = tokens;
    this.lineCount = tokens.size();
    this.lineStarts = lineStarts;
    this.text = text;
    this.textLength = text.length();
    this.lineEnds = lineEnds;
    this.flags = flags;
  }

  public TokenOffsets getTokens() {
    return this.tokens;
  }

  int getLineCount() {
    return this.lineEnds.length;
  }

  /**
   * With token starts 0, 5 and 9 and text length 12: start(2)=9, start(3)=12, end(0)=5, end(2)=12.
   */
  public int getTokenStart(int index) {
    return index < this.lineCount ? this.tokens.get(index) : this.textLength;
  }

  public int getTokenEnd(int index) {
    return index < this.lineCount - 1 ? this.tokens.get(index + 1) : this.textLength;
  }

  public String getText() {
    return this.text;
  }

  public int getFlags() {
    return this.flags;
  }

  /**
   * Indices past the last line return the number of lines rather than an offset.
   */
  public int getLineEnd(int line) {
    return line < lineEnds.length ? lineEnds[line] : lineEnds.length;
  }
}
