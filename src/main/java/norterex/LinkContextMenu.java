/*
 * Puts link actions into the view's context menu when the click point hits a link, and otherwise
 * hands the menu to a fallback filler. create hooks one LinkListener to the view's menu-detect and
 * mouse events for click and hover handling, then registers the menu filler with the view.
 * setFallback must be called before fillMenu reaches a non-link case, because fillMenu uses the
 * fallback directly.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkContextMenu implements MenuFiller {

  private  final RepositoryContext view;
  private  final LinkActions linkOpener;
  private  final LinkIdResolver linkIdResolver;
  private MenuFiller fallback;

  public static LinkContextMenu create(@NotNull RepositoryContext view, @NotNull LinkActions linkOpener, @NotNull ChangeSet changeSet, @NotNull LinkContext context, LinkIdResolver linkIdResolver) {
    // This cursor state is shared with the listener, which switches it on and off as the pointer
    // moves over links.
    CursorState cursorState = changeSet.track(21, 100, "linkHandling");
    Control control = view.getControl();
    LinkListener listener = new LinkListener(view, linkIdResolver, context, cursorState, linkOpener, control);
    view.addListener(SWT.MenuDetect, listener);
    view.addListener(SWT.MouseDown, listener);
    view.addListener(SWT.MouseExit, listener);
    view.addListener(SWT.MouseMove, listener);
    view.addListener(SWT.MouseUp, listener);
    LinkContextMenu linkMenu = new LinkContextMenu(view, linkOpener, linkIdResolver);
    view.registerMenuHandler(linkMenu);
    return linkMenu;
  }

  private LinkContextMenu(RepositoryContext view, LinkActions linkOpener, LinkIdResolver linkIdResolver) {
    this.view = view;
    this.linkOpener = linkOpener;
    this.linkIdResolver = linkIdResolver;
  }

  @Override
  public void fillMenu(@NotNull Menu menu, @Nullable Point location) {
    Control control = this.view.getControl();
    // Without a location no hit test is possible, so the fallback fills the whole menu.
    if (location == null) {
      this.fallback.fillMenu(menu, null);
    } else {
      GraphHit result = this.view.getHit(location.x, location.y);
      if (result.row == null) {
        this.fallback.fillMenu(menu, location);
      } else {
        Object node = result.row;
        // The id is resolved against a fresh LinkContext snapshot and not the context passed to
        // create. Only a String id produces link actions here, so a commit entry or null falls
        // back.
        Object linkId = this.linkIdResolver.getLinkId(node, location.x, location.y, this.view, LinkContext.snapshot(), result.column);
        if (!(linkId instanceof String)) {
          this.fallback.fillMenu(menu, location);
        } else {
          ActionSink sink = new ActionSink(false, menu);
          this.linkOpener.populateMenu((String)linkId, null, sink, control);
        }
      }
    }
  }

  @Override
  public void dispose() {
    // The fallback is released only when one was set. Nothing else is disposed here.
    if (this.fallback != null) {
      this.fallback.dispose();
    }

  }

  public void setFallback(MenuFiller fallback) {
    this.fallback = fallback;
  }
}
