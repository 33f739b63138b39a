/*
 * Menu action that copies the output pane's selection through the handler's owner instead of the
 * widget's own copy.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;

class CopyAction extends CopySelectionAction {

  final OutputKeyHandler handler;

  CopyAction(OutputKeyHandler _handler, StyledText _textWidget) {
    super(_textWidget);
    handler = _handler;
  }

  @Override
  protected void execute() {
    handler.owner.copySelection();
  }
}
