/*
 * Builds a text buffer plus three side lists: StyleSpans for runs of uniform style, OpenLink runs
 * that become line backgrounds, and BulletMarkers for per-line bullets and indents. Style setters
 * write no span themselves; each change first flushes the text appended since rangeStart under the
 * old style, so spans cover contiguous runs and runs in the default style produce none. Results
 * are read as lists (getText, getStyleRanges, getLinks, getBullets) or set on a StyledText through
 * applyTo. There the text must be set first, because the style ranges and line backgrounds refer
 * to its offsets and lines.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static norterex.Check.check;

/**
 * A {@link RichTextSink} implementation which collects appended text together with its
 * {@link StyleRange}s, link line backgrounds and line bullets, and applies them to a
 * {@link org.eclipse.swt.custom.StyledText}.
 * <p>
 * Text-style settings persist until explicitly changed: {@link #setBold}, {@link #setItalic},
 * {@link #setUnderline}, {@link #setStrikeThrough} and {@link #setHighlight}
 * may be toggled freely, and each change closes the pending range of uniformly styled text.
 */
public final class StyledTextBuilder implements RichTextSink {
  /**
   * Parses the marked-up input and feeds its text and formatting to the given sink.
   */
  public static void parse (final @NotNull String input, final @NotNull RichTextSink builder) {
    // The parser reports ranges into its own plain text, and SubstringSink turns them back into
    // appends on the sink.
    final ParsedDocument parsed = new MarkupParser().parse(input);
    final String text = parsed.getText();
    parsed.render(new SubstringSink(builder, text));
  }

  private final StringBuilder text = new StringBuilder();

  private final List<StyleSpan> styleRanges = new ArrayList<>();
  private final List<OpenLink> links = new ArrayList<>();
  private final List<BulletMarker> lineFormats = new ArrayList<>();

  /**
   * The key of every addLineBullet call, so all ordered bullets added that way share one Bullet
   * and one numbering.
   */
  private Object lock = new Object();

  /** Offset of the start of the pending (un-flushed) uniform-style range in {@link #text}. */
  private int rangeStart;

  // Current style state, toggled by the setters below and persisting until changed.
  private boolean bold;
  private boolean italic;
  private boolean underline;
  private boolean strikeThrough;
  private boolean highlight;
  private boolean code;
  private int fontSizeDelta;
  private int indent;
  private @Nullable ColorKey color;
  private @Nullable ColorKey background;
  private @Nullable OpenLink currentLink;

  /**
   * getStyleRanges flushes the pending run only when this is set.
   */
  private boolean dirty;
  /**
   * Set only by appendLink.
   */
  private boolean hasStyledText;

  //##################################################################################################################
  // style toggles
  //##################################################################################################################

  @Override
  public void setBold (final boolean bold) {
    // An unchanged value returns early so the current run is not split into two spans with the
    // same style; the other setters below follow the same pattern.
    if (bold==this.bold)
      return;

    // Text appended so far is flushed under the old style before the new one takes effect.
    flushPendingRange();
    this.bold = bold;
    dirty = true;
  }

  @Override
  public void setItalic (final boolean italic) {
    if (italic==this.italic)
      return;

    flushPendingRange();
    this.italic = italic;
    dirty = true;
  }

  @Override
  public void setUnderline (final boolean underline) {
    if (underline==this.underline)
      return;

    flushPendingRange();
    this.underline = underline;
    dirty = true;
  }

  @Override
  public void setStrikeThrough (final boolean strikeThrough) {
    if (strikeThrough==this.strikeThrough)
      return;

    flushPendingRange();
    this.strikeThrough = strikeThrough;
    dirty = true;
  }

  @Override
  public void setHighlight (final boolean highlight) {
    if (highlight==this.highlight)
      return;

    flushPendingRange();
    this.highlight = highlight;
    dirty = true;
  }

  @Override
  public void setCode (final boolean code) {
    if (code==this.code)
      return;

    flushPendingRange();
    this.code = code;
    dirty = true;
  }

  @Override
  public void setFontSizeDelta (final int fontSizeDelta) {
    if (fontSizeDelta==this.fontSizeDelta)
      return;

    flushPendingRange();
    this.fontSizeDelta = fontSizeDelta;
    dirty = true;
  }

  @Override
  public void setIndent (final int indent) {
    if (indent==this.indent)
      return;

    flushPendingRange();
    this.indent = indent;
    dirty = true;
  }

  @Override
  public @Nullable ColorKey getColor () {
    return color;
  }

  /**
   * Sets the color which the following appends apply. {@code null} reverts to the default color.
   */
  @Override
  public void setColor (final @Nullable ColorKey color) {
    if (Objects.equals(color, this.color))
      return;

    flushPendingRange();
    this.color = color;
    dirty = true;
  }

  @Override
  public void setBackground (final @Nullable ColorKey background) {
    if (Objects.equals(background, this.background))
      return;

    flushPendingRange();
    this.background = background;
    dirty = true;
  }

  @Override
  public void setLink (final @Nullable ColorKey link) {
    // Link runs are told apart by color alone, so an equal color keeps the open run going.
    if (Objects.equals(link, currentLink!=null ? currentLink.color : null))
      return;

    // end is the offset of the last appended character, or -1 for an empty buffer.
    final int end = text.length()-1;

    if (link!=null) {
      if (currentLink!=null) {
        // Switching to another color ends the old run at end-1. Example: with 10 characters the
        // old run ends at 8 and the new one starts at 10.
        currentLink.end = end-1;
        links.add(currentLink);
      }

      // The new run starts at the next character to be appended.
      currentLink = new OpenLink(link,end+1);
    } else {
      // Closing with null needs an open run, which check enforces; the run ends at the last
      // appended character.
      check(currentLink).end = end;
      links.add(currentLink);
      currentLink = null;
    }
  }

  //##################################################################################################################
  // styled append
  //##################################################################################################################

  @Override
  public void appendText (final @Nullable String string) {
    if (Strings.isNullOrEmpty(string))
      return;

    // With assertions on, a carriage return is an error; otherwise it becomes a space, so lengths
    // and offsets stay unchanged.
    if (BootFlags.isAssertionsEnabled() && string.contains("\r") )
      throw new BootstrapException();

    final String finalString = string.replace('\r',' ');

    // Plain appends only grow the pending run; its span is written at the next style change or
    // flush.
    text.append(finalString);
  }

  /** Appends the text as it is (appendText). */
  public void append (final @Nullable String string) {
    appendText(string);
  }

  /** Appends the number of line breaks. */
  public void newLines (int count) {
    text.append(Strings.pad("", count, '\n'));
  }

  @Override
  public void ensureNewlines (int count) {
    // An empty buffer gets no leading newlines.
    if (text.isEmpty())
      return;

    final String requiredNewlines = Strings.pad("",count,'\n');
    // Trailing newlines already present count toward the required number. Example: "a\n" with
    // count 2 gets one more newline.
    while (!text.toString().endsWith(requiredNewlines)) {
      text.append("\n");
    }
  }

  @Override
  public int getColumn () {
    // lastIndexOf returns -1 when there is no newline, so the column is then the whole length.
    // Example: "ab\ncd" gives 5-2-1 = 2.
    return text.length() - text.lastIndexOf("\n") - 1;
  }

  @Override
  public void appendBold (final @Nullable String text) {
    if (Strings.isNullOrEmpty(text))
      return;

    // Restoring the earlier state rather than false keeps an enclosing bold run intact, and the
    // second setBold flushes the appended text as a span of its own.
    final boolean wasBold = bold;

    setBold(true);
    appendText(text);
    setBold(wasBold);
  }

  @Override
  public void appendItalic (final @Nullable String text) {
    if (Strings.isNullOrEmpty(text))
      return;

    final boolean wasItalic = italic;

    setItalic(true);
    appendText(text);
    setItalic(wasItalic);
  }

  @Override
  public void appendStrikeThrough (final @Nullable String text) {
    if (Strings.isNullOrEmpty(text))
      return;

    final boolean wasStrikeThrough = strikeThrough;

    setStrikeThrough(true);
    appendText(text);
    setStrikeThrough(wasStrikeThrough);
  }

  @Override
  public void appendHighlight (final @Nullable String text) {
    if (Strings.isNullOrEmpty(text))
      return;

    final boolean wasHighlight = highlight;

    setHighlight(true);
    appendText(text);
    setHighlight(wasHighlight);
  }

  /**
   * Appends {@code linkText} as a link carrying {@code linkData}, using the current background,
   * font style, indent, highlight and underline settings.
   */
  @Override
  public void appendLink (final @Nullable String linkText, final @NotNull String linkData) {
    if (Strings.isNullOrEmpty(linkText))
      return;

    check(!linkText.contains("\r"));

    // The pending run is closed first so that the link gets a span of its own.
    flushPendingRange();

    final int start = text.length();
    text.append(linkText);
    // The link span has no foreground color and no strike-through, and the link data string marks
    // it as a link.
    final StyleSpan styleSpan = new StyleSpan(
      start,linkText.length(),
      null,background,
      currentStyleFlags(),indent,
      highlight,underline,false,
      code,fontSizeDelta,
      linkData
    );
    styleRanges.add(styleSpan);

    // rangeStart moves past the link so the next flush does not cover it again.
    rangeStart = text.length();

    dirty = true;
    hasStyledText = true;
  }

  @Override
  public void appendColored (final @Nullable String text, final @NotNull ColorKey color) {
    if (Strings.isNullOrEmpty(text))
      return;

    final ColorKey oldColor = this.color;
    setColor(color);
    appendText(text);
    // Writes the colored run at once; setting the field directly afterwards skips another flush,
    // since the pending run is now empty.
    flushPendingRange();
    this.color = oldColor;

    dirty = true;
  }

  @Override
  public int getLength () {
    return text.length();
  }

  public int length () {
    return getLength();
  }

  //##################################################################################################################
  // bullets
  //##################################################################################################################

  @Override
  public void addLineBullet (final @Nullable Boolean bullet) {
    addLineFormat(bullet,1,lock);
  }

  /**
   * Adds line formating for the line which this call points at (the current line, see {@link #getLength()}).
   */
  @Override
  public void addLineFormat (final @Nullable Boolean isOrdered, final int level, final @NotNull Object key) {
    // level must be positive; getBullets reserves 20 pixels of width per level.
    check(level>0);
    final int line = Strings.countLines(text,'\n');
    lineFormats.add(new BulletMarker(line,isOrdered,level,key));
  }

  //##################################################################################################################
  // completion
  //##################################################################################################################

  /**
   * Returns whether a link has been appended.
   */
  public boolean hasStyledText () {
    return hasStyledText;
  }

  public @NotNull String getText () {
    return text.toString();
  }

  public @NotNull List<StyleSpan> getStyleRanges () {
    // The pending run is flushed first so text appended since the last style change is included;
    // the returned copy is unmodifiable.
    if (dirty)
      flushPendingRange();

    return List.copyOf(styleRanges);
  }

  public @NotNull StyleRange[] toStyleRanges (final @NotNull Control control) {
    final List<StyleSpan> spans = getStyleRanges();
    final StyleRange[] r = new StyleRange[spans.size()];
    int index=0;
    for (final StyleSpan span:spans) {
      r[index++] = span.toStyleRange(control);
    }
    return r;
  }

  public @NotNull List<LinkRange> getLinks () {
    // Only closed runs are returned; an open run is added only by setLink(null), which applyLinks
    // calls.
    return links.stream().map(k->new LinkRange(k.color,k.start,k.end)).toList();
  }

  //##################################################################################################################
  // applying
  //##################################################################################################################

  /**
   * Sets the text, style ranges, link backgrounds and bullets of this builder on the control.
   */
  public void applyTo (final @NotNull StyledText control) {
    // The text goes first because the style ranges and line backgrounds use its offsets and lines.
    control.setText(text.toString());
    applyStyleRanges(control);
    applyLinks(control);
  }

  /**
   * Sets the style ranges of this builder on the control.
   */
  public void applyStyleRanges (final @NotNull StyledText control) {
    control.setStyleRanges(toStyleRanges(control));
  }

  /**
   * Clears all line formatting from a target control and applies the link backgrounds and bullets set by this
   * builder to it.
   */
  public void applyWithReset (final @NotNull StyledText target) {
    // Unlike applyTo, this sets neither the text nor the style ranges, so the target must already
    // hold text that these offsets fit.
    clearLineFormats(target);

    applyLinks(target);
  }

  /**
   * Applies the bullets set on this formatter on a target control.
   */
  public void applyBullets (final @NotNull StyledText target) {
    // Apply the line formats (= bullet points)
    for (final LineFormat l : getBullets()) {
      // A line without a bullet still gets an indent equal to the width reserved for its level.
      if (l.getBullet()!=null)
        target.setLineBullet(l.getLine(),1,l.getBullet());
      else
        target.setLineIndent(l.getLine(),1,l.getIndent());

      // Wrapped parts of the line keep its indent
      target.setLineWrapIndent(l.getLine(),1,l.getIndent());
    }
  }

  public @NotNull List<LineFormat> getBullets () {
    // Ordered bullets are shared by key identity, so equal but distinct keys are numbered
    // separately; unordered bullets are shared per level.
    final Map<Object,Bullet> orderedBullets = new IdentityHashMap<>();
    final Map<Integer,Bullet> unorderedBullets = new HashMap<>();
    final List<LineFormat> out = new ArrayList<>();

    for (final BulletMarker line:lineFormats) {
      final StyleRange dummy = new StyleRange();
      // The metrics width is the space reserved for the bullet: level 2, for example, gets 40.
      dummy.metrics = new GlyphMetrics(0,0,20*line.level);

      final Bullet bullet;
      if (line.bullet==null)
        bullet = null;
      else if (line.bullet)
        bullet = orderedBullets.computeIfAbsent(line.key,k->{
          // BULLET_NUMBER|BULLET_TEXT draws the number followed by the bullet's text, giving "1.",
          // "2." and so on.
          final Bullet result=new Bullet(ST.BULLET_NUMBER|ST.BULLET_TEXT,dummy);
          result.text = ".";
          return result;
        });
      else
        bullet = unorderedBullets.computeIfAbsent(line.level,l->new Bullet(dummy));

      out.add(new LineFormat(line.start,bullet,dummy.metrics.width));
    }

    return List.copyOf(out);
  }

  private void applyLinks (final @NotNull StyledText control) {
    // Closes any open link run so that it is included; with no open run, setLink(null) returns
    // early because both colors are null.
    setLink(null);
    final String rawText = control.getText();


    // Update link colors
    for (final LinkRange link:getLinks()) {
      final int start = link.getStart();
      // Runs past the control's text are skipped and ends are clamped to its last character, so a
      // shorter text in the control does not throw.
      if (start>=rawText.length())
        continue;

      int end = link.getEnd();

      if (end>=rawText.length())
        end = rawText.length()-1;

      final int startLine = control.getLineAtOffset(start);
      final int endLine = control.getLineAtOffset(end);
      // The background covers every line the run touches, not just its characters.
      final int count = endLine-startLine+1;
      control.setLineBackground(startLine,count,ColorKey.resolve(link.getColor(),control));
    }

    applyBullets(control);
  }

  //##################################################################################################################
  // internals
  //##################################################################################################################

  private void flushPendingRange () {
    final int end = text.length();
    // An empty pending run writes nothing.
    if (rangeStart==end)
      return;

    // A run in the default style gets no span, so the list holds styled text only.
    final boolean rangeModified =
      bold || italic || underline || strikeThrough || highlight || code || fontSizeDelta!=0 ||
      color!=null || background!=null || indent!=0;

    if (rangeModified) {
      final int flags = currentStyleFlags();
      final StyleSpan styleSpan = new StyleSpan(
        rangeStart,end-rangeStart,
        color,background,
        flags,indent,
        highlight,underline,strikeThrough,
        code,fontSizeDelta,
        null
      );
      styleRanges.add(styleSpan);
    }

    rangeStart = end;
  }

  /**
   * Only bold and italic are font-style flags; StyleSpan receives the other attributes separately.
   */
  private int currentStyleFlags () {
    int result = 0;

    if (bold)
      result |= SWT.BOLD;
    if (italic)
      result |= SWT.ITALIC;

    return result;
  }

  private static void clearLineFormats (final @NotNull StyledText control) {
    final int lines = control.getLineCount();
    if (lines==0)
      return;

    // Resets the backgrounds, bullets, indents and wrap indents of all lines so nothing from an
    // earlier apply remains.
    control.setLineBackground(0,lines,null);
    control.setLineBullet(0,lines,null);
    control.setLineIndent(0,lines,0);
    control.setLineWrapIndent(0,lines,0);
  }
}
