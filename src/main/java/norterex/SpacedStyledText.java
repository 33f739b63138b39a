/*
 * A StyledText that adds per-line extra spacing, a cache of cumulative line positions, and a table
 * of key handlers that can take over keystrokes before StyledText acts on them. One listener
 * serves two events: SWT.Verify, a pending text change, drops the cached positions, and
 * ST.VerifyKey looks up a TextKeyHandler and cancels the default key action when that handler
 * reports it handled the key. Per-line spacings live in lineSpacings and reach StyledText through
 * a LineSpacingAdapter. lineHeightAt and totalHeight read lineOffsets, which ensureLineOffsets
 * rebuilds lazily and only while per-line spacings exist.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * A styled text modified to allow slight additional customization capabilities.
 */
public class SpacedStyledText extends StyledText {

  /**
   * Shared by all instances; its value is read once per construction, so a change affects only
   * controls created afterwards.
   */
  private static final PropDescBase lineSpacingOption = new LineSpacingOption();

  public SpacedStyledText (final Composite parent, final int style) {
    super(parent,style);
    // On macOS four MOD1 combinations are remapped, and the two given action 0 lose their default
    // StyledText action.
    if (Platform.isMac()) {
      setKeyBinding(0x1000007|SWT.MOD1,17039367);
      setKeyBinding(0x1000008|SWT.MOD1,17039368);
      setKeyBinding(0x1000001|SWT.MOD1,0);
      setKeyBinding(0x1000002|SWT.MOD1,0);
    }

    final int lineSpacingOptionValue = lineSpacingOption.getValue();
    // Zero or negative values keep the control's default spacing.
    if (lineSpacingOptionValue>0)
      setLineSpacing(lineSpacingOptionValue);

    final Listener handler = event -> {

      //----------------------------------------------------
      // Text changes invalidate the cached line offsets
      //----------------------------------------------------
      if (event.type == SWT.Verify) {
        // Any pending edit may change line heights, so the positions are rebuilt on the next
        // query.
        invalidateLineOffsets();
        return;
      }

      //----------------------------------------------------
      // Handling additional key actions
      //----------------------------------------------------
      if (event.type != ST.VerifyKey)
        return;
      // A key that another listener has already cancelled is not dispatched.
      if (!event.doit)
        return;
      // Uses the same key mask as bindKey, so events with no key part, only modifier bits, are
      // skipped.
      if ((event.keyCode & 0x100FFFF) == 0) // Ignore events without a key code
        return;
      final TextKeyHandler action = findKeyAction(event);
      if ((action==null) || !action.handle(this,event))
        return;

      // Stops StyledText's own action for the key; this happens only when the handler returned
      // true.
      event.doit = false;
    };
    addListener(SWT.Verify,handler);
    addListener(ST.VerifyKey,handler);
  }

  @Override
  public void setText (final String text) {
    super.setText(text);
    // Replacing all text changes every line height, so the cached positions are dropped.
    invalidateLineOffsets();
  }

  public int lineSpacingAt (final int lineIndex) {
    // Lines beyond the array, or every line when no per-line spacing was set, report the
    // control-wide spacing.
    if (lineSpacings==null || lineIndex>=lineSpacings.length)
      return getLineSpacing();
    return lineSpacings[lineIndex];
  }

  public void setLineSpacingAt (final int line, final int lineSpacing) {
    final int lineCount = getLineCount();

    // Initializing
    if (lineSpacings == null) {
      lineSpacings = new int[lineCount];
      // The provider is installed once, on first use; from then on StyledText asks it for every
      // line's spacing.
      setLineSpacingProvider(new LineSpacingAdapter(this));
    }

    // Resizing to the line count
    else if (lineSpacings.length != lineCount) {
      final int[] tempLineSpacings = new int[lineCount];
      System.arraycopy(lineSpacings,0,tempLineSpacings,0,Math.min(lineSpacings.length,tempLineSpacings.length));
      lineSpacings = tempLineSpacings;
    }

    lineSpacings[line] = lineSpacing;
    // The changed spacing moves every later line, so the cumulative positions are dropped.
    invalidateLineOffsets();
  }

  public void clearLineSpacings () {
    lineSpacings = null;
    // With the provider removed StyledText goes back to control-wide spacing, and
    // ensureLineOffsets then drops its cache as well.
    setLineSpacingProvider(null);
  }

  public final int lineHeightAt (final int line, final boolean includeSpacing) {
    // Without per-line spacings every line is assumed to have the default height plus the default
    // spacing.
    if (!ensureLineOffsets())
      return getLineHeight()+(includeSpacing?getLineSpacing():0);

    // The gap between consecutive positions is the line's height plus its spacing; subtracting
    // that line's spacing leaves the bare height.
    int result = lineOffsets[line+1]-lineOffsets[line];
    if (!includeSpacing)
      result -= lineSpacings==null|| line>=lineSpacings.length?getLineSpacing():lineSpacings[line];

    return result;
  }

  public int totalHeight () {
    final int lines = getLineCount();
    if (!ensureLineOffsets())
      return (getLineHeight()+getLineSpacing())*lines;
    // lineOffsets has lines+1 entries, so the last one is the sum of all heights and spacings.
    return lineOffsets[lines];
  }

  //####################################################################################################################
  // Key handling
  //####################################################################################################################

  private final Map<Integer,TextKeyHandler> keyActions = new HashMap<>();


  /**
   * Binds a handler and clears StyledText's own binding for the exact keyCode, so only the handler
   * acts on that key.
   */
  public void bindKey (final int keyCode, final TextKeyHandler action) {
    if (action==null)
      throw new NullPointerException();

    final int modifiers = keyCode&SWT.MODIFIER_MASK;
    // pureKey is keyCode without its modifier bits, tested as a character below.
    final int pureKey = keyCode&0x100ffff;
    final char character = (char)pureKey;

    if (Character.isDefined(pureKey) && Character.isLetter(character)) {
      // Letters are registered in upper and lower case.
      keyActions.put(modifiers|Character.toUpperCase(character),action);
      // For example, binding MOD1|'A' also matches MOD1|'a'.
      keyActions.put(modifiers|Character.toLowerCase(character),action);
    }
    else {
      keyActions.put(keyCode,action);
    }

    setKeyBinding(keyCode,SWT.NULL);
  }

  /**
   * Returns the handler bound to the key of the event, if any.
   */
  public @Nullable TextKeyHandler findKeyAction (final Event event) {
    // A CR event is looked up only when its character is also '\r'; other CR events get no
    // handler.
    if (event.keyCode==SWT.CR && event.character!='\r')
      return null;

    // The lookup key combines keyCode and stateMask the way bindKey combines key and modifiers, so
    // the modifier state must match exactly.
    return keyActions.get(event.keyCode|event.stateMask);
  }

  /**
   * Returns the line delimiter of the given line, or an empty string for the last line or an invalid index.
   */
  public String getLineText (final int lineIndex) {
    final StyledTextContent model = getContent();
    final int lineCount = model.getLineCount();
    // The last line has no delimiter, so index lineCount-1 is excluded as well.
    if (lineIndex<0 || lineIndex>=lineCount-1)
      return "";

    final int startOfLine = model.getOffsetAtLine(lineIndex);
    final int startOfNextLine = model.getOffsetAtLine(lineIndex+1);
    // A delimiter is at most two characters (\r\n), so only the last two characters before the
    // next line are examined.
    final int startOfPrev2Line = Math.max(startOfLine,startOfNextLine-2);
    final String rawText = model.getTextRange(startOfPrev2Line,startOfNextLine-startOfPrev2Line);
    final int rawLength = rawText.length();
    // Walks back over trailing \r and \n; the first other character marks where the delimiter
    // begins. Example: a line "ab\n" gives raw "b\n", and the result is "\n".
    for (int i=rawLength; --i>=0;) {
      final char ch = rawText.charAt(i);
      if (ch=='\n' || ch=='\r')
        continue;

      return rawText.substring(i+1);
    }

    // Reached when both examined characters are delimiters, as with \r\n, or when the examined
    // text is a lone delimiter.
    return rawText;
  }

  //####################################################################################################################
  // line-offset management
  //####################################################################################################################

  /**
   * The per-line spacings set through {@link #setLineSpacingAt(int, int)}; {@code null} if none are set.
   */
  int[]     lineSpacings;

  private int[]     lineOffsets;

  private boolean ensureLineOffsets () {
    // Without per-line spacings no cache is kept, and callers fall back to uniform heights.
    if (lineSpacings==null) {
      lineOffsets=null;
      return false;
    }

    if (lineOffsets!=null)
      return true;

    final int lines = getLineCount();
    lineOffsets=new int[lines+1];

    lineOffsets[0] = 0;
    for (int index=0;index<lines;index++) {
      // Example: heights 16 and 16 with spacings [4,0] give positions [0,20,36].
      final int height = getLineHeight(getOffsetAtLine(index));
      final int spacing = index<lineSpacings.length?lineSpacings[index]:getLineSpacing();
      lineOffsets[index+1]=lineOffsets[index]+height+spacing;
    }

    return true;
  }

  private void invalidateLineOffsets () {
    lineOffsets=null;
  }
}
