/*
 * Hands a SpacedStyledText's per-line spacings to StyledText by reading its lineSpacings array; it
 * is installed when the first per-line spacing is set.
 */
package norterex;

import org.eclipse.swt.custom.StyledTextLineSpacingProvider;

class LineSpacingAdapter implements StyledTextLineSpacingProvider {

  final SpacedStyledText editor;
  LineSpacingAdapter (final SpacedStyledText styledTextEditor) {
    editor = styledTextEditor;
  }

  @Override
  public Integer getLineSpacing (final int lineIndex) {
    return editor.lineSpacings[lineIndex];
  }
}
