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
  // the canonical index of each token that is not skipped, in order
  private int[] entries;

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

  /** One side of a {@link CharSequencePair}: {@code ids} number equal tokens alike. */
  IndexedText(TokenizedText tokens, int[] ids, int[] entries) {
    this(tokens, ids, tokens.text(), lineEndsOf(tokens.text()), 0);
    this.entries = entries;
  }

  private static int[] lineEndsOf(String text) {
    OffsetBuilder ends = new OffsetBuilder(16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n' || c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n')) {
        ends.add(i + 1);
      }
    }
    if (!text.isEmpty() && !LineEndingUtil.isNewlineChar(text.charAt(text.length() - 1))) {
      ends.add(text.length());
    }
    return ends.build();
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
   * Indices past the last line return the text length.
   */
  public int getLineEnd(int line) {
    return line < lineEnds.length ? lineEnds[line] : this.textLength;
  }

  public String text() {
    return this.text;
  }

  public TokenizedText getTokenized() {
    return (TokenizedText)this.tokens;
  }

  public TokenizedText tokens() {
    return getTokenized();
  }

  public TokenizedText lines() {
    return getTokenized();
  }

  public int getStart(int index) {
    return getTokenStart(index);
  }

  public int start(int index) {
    return getTokenStart(index);
  }

  public int lineStart(int index) {
    return getTokenStart(index);
  }

  public int getEnd(int index) {
    return getTokenEnd(index);
  }

  public int end(int index) {
    return getTokenEnd(index);
  }

  public int lineEnd(int index) {
    return getTokenEnd(index);
  }

  /** The id of token {@code index}; equal tokens of both sides share it. */
  int getId(int index) {
    return this.lineStarts[index];
  }

  /** The number of tokens that are not skipped. */
  public int getEntryCount() {
    return this.entries.length;
  }

  public int getIndexCount() {
    return this.entries.length;
  }

  /** The canonical token index of the {@code index}th token that is not skipped. */
  public int getEntryIndex(int index) {
    return index < this.entries.length ? this.entries[index] : this.lineCount;
  }

  public int getIndex(int index) {
    return getEntryIndex(index);
  }

  public int lineOf(int index) {
    return getEntryIndex(index);
  }
}
