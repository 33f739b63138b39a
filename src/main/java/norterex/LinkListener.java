/*
 * Turns pointer events on the view into link behaviour. A left press followed by a left release on
 * a link opens it, or selects it when it resolves to a commit entry. Pointer movement switches the
 * shared cursor state, and a menu request over a link shows that link's action menu. Every branch
 * first hit-tests the view, resolves a link id through the resolver and then acts on its type.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class LinkListener implements Listener {
  final RepositoryContext view;
  final LinkIdResolver linkIdResolver;
  final LinkContext context;
  final CursorState cursorState;
  final LinkActions linkOpener;
  final Control control;
  private boolean pressed;

  LinkListener(RepositoryContext view, LinkIdResolver linkIdResolver, LinkContext context, CursorState cursorState, LinkActions linkOpener, Control control) {
    this.view = view;
    this.linkIdResolver = linkIdResolver;
    this.context = context;
    this.cursorState = cursorState;
    this.linkOpener = linkOpener;
    this.control = control;
  }

  @Override
  public void handleEvent(Event event) {
    switch(event.type) {
      case 3:
        // Only button 1 arms a click. Any other press disarms it, so a release after a right press
        // never opens a link.
        this.pressed = event.button == 1;
        break;
      case 4:
        if (!this.pressed) {
          return;
        }

        // The flag is cleared before the button test, so a later release cannot reuse an old
        // press.
        this.pressed = false;
        if (event.button != 1) {
          return;
        }

        GraphHit result = this.view.getHit(event.x, event.y);
        if (result.row == null) {
          return;
        }

        Object node = result.row;
        Object linkId = this.linkIdResolver.getLinkId(node, event.x, event.y, this.view, this.context, result.column);
        if (linkId instanceof CommitEntry) {
          // Holding SWT.MOD1 extends the current selection instead of replacing it.
          boolean extend = (event.stateMask & SWT.MOD1) != 0;
          this.context.select(linkId, extend);
          // Clearing doit marks the event as consumed.
          event.doit = false;
        }

        if (linkId instanceof String) {
          String linkId1 = (String)linkId;
          this.linkOpener.open(linkId1, null);
          event.doit = false;
        }

        break;
      case 5:
        result = this.view.getHit(event.x, event.y);
        boolean hovering = false;
        if (result.row != null) {
          Object node1 = result.row;
          // Any non-null id counts as hovering, including commit entries and not just String
          // links.
          hovering = this.linkIdResolver.getLinkId(node1, event.x, event.y, this.view, this.context, result.column) != null;
        }
        this.cursorState.set(hovering);
        break;
      case 7:
        this.cursorState.set(false);
        break;
      case 35:
        // Events with a non-zero detail are ignored and left to default handling.
        if (event.detail != 0) {
          break;
        }

        // Menu-detect coordinates are relative to the display. They are converted to control
        // coordinates for the hit test, while the original coordinates position the popup.
        Point point = ((Control)event.widget).toControl(event.x, event.y);
        result = this.view.getHit(point.x, point.y);
        if (result.row == null) {
          return;
        }

        Object node1 = result.row;
        Object menuLinkId = this.linkIdResolver.getLinkId(node1, point.x, point.y, this.view, this.context, result.column);
        if (menuLinkId instanceof String) {
          String linkId1 = (String)menuLinkId;
          ContextMenus.show(sink -> this.linkOpener.populateMenu(linkId1, null, sink, this.control), event.x, event.y, this.control);
          event.doit = false;
        }
    }

  }
}
