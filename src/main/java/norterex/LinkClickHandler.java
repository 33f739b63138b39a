/*
 * Listens on a StyledText for left mouse-ups, mouse-triggered context-menu requests and mouse
 * moves, and looks up the link under the pointer for each. A link is a style range underlined with
 * SWT.UNDERLINE_LINK whose data is a String; findLinkWithin returns a ChangeBatch holding the text
 * of the matching link range as first and that data string as second. Clicks open the link through
 * LinkActions, context menus are filled by LinkActions over a link or by populateMenu elsewhere,
 * and moves set the control's tooltip. create builds and installs a handler in one step.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static norterex.Check.check;
import static norterex.RangeCheck.inRange;

/**
 * Generic handler for clicks on hyperlinks in a rich text control.
 */
public class LinkClickHandler implements Listener {
  /**
   * Registers no listeners; create, or a later install call, does that.
   */
  protected LinkClickHandler (final @NotNull StyledText textView, final @NotNull LinkActions linkActions) {
    this.textView       = textView;
    this.linkActions    = linkActions;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // instance factories
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static LinkClickHandler create (final StyledText textView, final LinkActions linkActions) {
    final LinkClickHandler handler = new LinkClickHandler(textView,linkActions);
    handler.install(textView);
    return handler;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // utilities
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static @Nullable ChangeBatch findLinkAt (final StyledText styledText, final int x, final int y) {
    // Passing no selection means a link under the pointer is reported even inside selected text.
    return findLinkWithin(styledText,x,y,null);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // state
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final StyledText    textView;
  private final LinkActions   linkActions;

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Listener
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void handleEvent (final Event event) {
    // Only button 1 releases open links, and MENU_MOUSE limits menus to mouse-triggered requests,
    // so keyboard menu requests are left alone.
    if (event.type==SWT.MouseUp && event.button==1)
      handleClick(event);
    else if (event.type==SWT.MenuDetect && event.detail==SWT.MENU_MOUSE)
      showContextMenu(event);
    else if (event.type==SWT.MouseMove)
      updateTooltip(event);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // operations
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public void install (final StyledText textView) {
    // The control passed here gets the listeners, but the handlers always act on the textView
    // given to the constructor.
    textView.addListener(SWT.MouseUp,this);
    textView.addListener(SWT.MenuDetect,this);
    textView.addListener(SWT.MouseMove,this);
  }

  /**
   * Detaches from the constructor's textView, whichever control install was called with.
   */
  public void uninstall () {
    textView.removeListener(SWT.MouseUp,this);
    textView.removeListener(SWT.MenuDetect,this);
    textView.removeListener(SWT.FocusOut,this);
    textView.removeListener(SWT.MouseMove,this);
  }

  /**
   * Menu shown when the pointer is not over a link; subclasses can override it, and by default it
   * offers only a Copy action.
   */
  protected void populateMenu (final Point mouse, final ActionSink actionSink) {
    actionSink.add(new CopySelectionAction(textView));
  }

  /**
   * Runs on a left-button release that has passed the button check in handleEvent.
   */
  private void handleClick (final Event event) {
    // Clicks while text is selected don't open links.
    if (textView.getSelectionCount()>0)
      return;

    // MouseUp coordinates are already relative to the control, so no conversion is needed here,
    // unlike for the context menu.
    final ChangeBatch link = findLinkAt(textView,event.x,event.y);
    if (link==null)
      return;

    // The link's data string goes first and its displayed text second.
    linkActions.open((String)link.second,link.first);
  }

  private void showContextMenu (final Event event) {
    // MenuDetect reports display coordinates; they are converted for the hit test, while the
    // original display coordinates position the menu.
    final Point mouse = textView.toControl(event.x,event.y);
    final Point selection = textView.getSelection();
    // Passing the selection makes a right-click inside selected text fall back to the plain menu,
    // so Copy stays reachable there.
    final ChangeBatch link = findLinkWithin(textView,mouse.x,mouse.y,selection);

    ContextMenus.show(
      actionSink -> {
        // The link was looked up once, when the request arrived; the callback only chooses which
        // menu to fill.
        if (link==null)
          populateMenu(mouse,actionSink);
        else
          linkActions.populateMenu((String)link.second,link.first,actionSink,textView);
      },
      event.x,event.y,textView
    );
  }

  private void updateTooltip (final Event event) {
    String tip = null;
    final ChangeBatch link = findLinkAt(textView,event.x,event.y);
    if (link!=null)
      tip = linkActions.getTooltip((String)link.second);
    // A null tip clears the tooltip once the pointer leaves a link.
    textView.setToolTipText(tip);
  }

  private static @Nullable ChangeBatch findLinkWithin (
    final StyledText styledText, final int x, final int y, final @Nullable Point selection
  ) {
    try {
      int offset = styledText.getOffsetAtPoint(new Point(x,y));
      // Moves to the character actually under the pointer: if the pointer lies strictly between
      // the left edges of the previous character and this one on the same line, the previous one
      // was hit. Example: offset 4 starts at x=40, offset 5 at x=48, and a click at x=45 returns
      // 5, which becomes 4.
      if (offset>0) {
        final Point boxEnd=styledText.getLocationAtOffset(offset);
        final Point boxBegin=styledText.getLocationAtOffset(offset-1);
        if ( (boxBegin.y==boxEnd.y && boxBegin.x<x && x<boxEnd.x) )
          offset--;
      }

      // A point within a non-empty selection counts as no link, so selected text keeps its own
      // menu.
      if (selection!=null && selection.x!=selection.y && inRange(selection.x,offset,selection.y))
        return null;

      // The style at the offset must be a link underline carrying a String; that string becomes
      // the result's second value.
      final StyleRange style = styledText.getStyleRangeAtOffset(offset);
      if (style==null || !style.underline || style.underlineStyle!=SWT.UNDERLINE_LINK || !(style.data instanceof String current))
        return null;

      // Scans the control's link ranges in order and takes the first one that ends past offset;
      // check asserts that this range does not start after offset.
      for (final StyleRange range:styledText.getStyleRanges(true)) {
        if (!style.underline || range.underlineStyle!=SWT.UNDERLINE_LINK)
          continue;

        if (style.data instanceof String) {
          check(range.start<=offset);
          if (range.start+range.length<=offset)
            continue;

          // getText takes inclusive start and end offsets, hence the -1.
          final String content = styledText.getText(range.start,range.start+range.length-1);
          return new ChangeBatch(content,current);
        }
      }

      // A link style at the offset that no link range covers is treated as an internal
      // inconsistency.
      throw new BootstrapException();
    } catch (final IllegalArgumentException ignored) {
      return null;
    }
  }

}
