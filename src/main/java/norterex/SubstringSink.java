package norterex;

/**
 * Forwards the ranges reported by the markup parser as substrings of the parsed text to a {@link RichTextSink}.
 *
 * @see StyledTextBuilder
 */
class SubstringSink implements MarkupListener {
  final RichTextSink    sink;
  final String          text;

  SubstringSink (final RichTextSink sink, final String text) {
    this.sink = sink;
    this.text = text;
  }

  @Override public void appendRange (final int start, final int end) {
    sink.appendText(text.substring(start,end));
  }

  /**
   * Appends the range with the given styles and resets the styles afterwards.
   */
  @Override
  public void applyRangeStyle (
    final int start, final int end, final boolean bold,
    final boolean italic, final boolean underline, final boolean strikeThrough
  ) {
    sink.setBold(bold);
    sink.setItalic(italic);
    sink.setUnderline(underline);
    sink.setHighlight(strikeThrough);
    appendRange(start,end);

    // Reset the styles
    sink.setBold(false);
    sink.setItalic(false);
    sink.setUnderline(false);
    sink.setHighlight(false);
  }

  @Override
  public void appendLinkRange (final int start, final int end, final String link) {
    sink.appendLink(text.substring(start,end),link);
  }

  @Override
  public void clearBullet (final int startPos, final int endPos) {
    sink.addLineBullet(false);
  }
}
