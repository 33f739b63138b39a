/*
 * An Action2 labelled "Copy" that puts the selected text of a StyledText on the clipboard through
 * Cleanup.copyToClipboard.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;

public class CopySelectionAction extends Action2 {
  private final StyledText textControl;

  public CopySelectionAction (final StyledText textControl) {
    super("Copy");
    this.textControl = textControl;
    refresh();
  }

  @Override
  protected boolean isEnabled () {
    final Point selection = textControl.getSelection();
    // x and y are the selection's start and end offsets, so equal values mean nothing is selected.
    return selection.x!=selection.y;
  }

  @Override
  protected void execute () {
    final String selectedText = textControl.getSelectionText();
    if (selectedText.isEmpty())
      return;

    Cleanup.copyToClipboard(selectedText);
  }
}
