/*
 * Builds the output text's context menu: a copy action routed to the owning OutputPane, followed
 * by the link handler's own entries.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

class OutputKeyHandler extends LinkClickHandler {

  final CommitLinkHandler selectionHandler;
  final OutputPane owner;

  OutputKeyHandler(OutputPane _owner, StyledText _resultText, LinkActions _source, CommitLinkHandler _action) {
    super(_resultText, _source);
    owner = _owner;
    selectionHandler = _action;
  }

  @Override
  protected void populateMenu(final @NotNull Point _point, final @NotNull ActionSink _menu) {
    _menu.add(new CopyAction(this, owner.textWidget));
    // The link handler adds its entries after Copy.
    selectionHandler.fireMenu(_menu);
  }
}
