/*
 * Paints a thin border around both side controls of a SplitDiffPane when the container raises the
 * event it is registered for, using the container's border color. Each frame is placed by
 * converting the control's screen origin into container coordinates.
 */
package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class PaneFramePainter implements Listener {

  final SplitDiffPane owner;

  PaneFramePainter(SplitDiffPane owner) {
    this.owner = owner;
  }

  @Override
  public void handleEvent(Event event) {
    event.gc.setForeground(ThemeColors.getBorderColor(this.owner.container));
    event.gc.setLineWidth(0);
    event.gc.setAdvanced(true);
    this.drawPaneFrame(this.owner.getSideControl(Side2.LEFT), event.gc);
    this.drawPaneFrame(this.owner.getSideControl(Side2.RIGHT), event.gc);
  }

  /**
   * E.g. a control at (10, 20) of size 100 by 50 gets a rectangle from (9, 19) with width 101 and
   * height 52, one pixel outside its left and top edges.
   */
  private void drawPaneFrame(Control control, GC gc) {
    Rectangle bounds = control.getBounds();
    Point location = this.owner.container.toControl(control.toDisplay(0, 0));
    gc.drawRectangle(location.x - 1, location.y - 1, bounds.width + 1, bounds.height + 2);
  }
}
