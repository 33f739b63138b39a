/*
 * Lays out a header control above a content control, separated by a margin scaled to the header's
 * display zoom. The preferred size ignores the hints: the width is the wider of the content and
 * the margin-padded header, and the height stacks header, margin and content. Layout gives the
 * header its preferred height and the content the rest of the client area.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

class HeaderContentLayout extends Layout {
   private final int margin;
   private final Control contentControl;
   private final Control headerControl;
   private final boolean indentHeader;

   public HeaderContentLayout(RemoteSource remoteSource, Control content, boolean indentHeader){
      this.contentControl=content;
      this.headerControl=remoteSource.getControl();
      this.indentHeader=indentHeader;
      int dpiZoomPct=ColorKeys.getScale(this.headerControl);
      // The margin is the zoom scale times the base unit of the header control.
      this.margin=dpiZoomPct*ControlMetrics.getBaseUnit(this.headerControl);
   }

   protected Point computeSize(Composite composite, int wHint, int hHint, boolean changed){
      Point contentSize=WidgetUtil.computeSize(this.contentControl, changed);
      Point headerSize=WidgetUtil.getPreferredSize(this.headerControl);
      // Example: header 100x20, content 80x200, margin 8 gives width max(80, 108) = 108 and height
      // 200 + 8 + 20 = 228.
      int totalWidth=Math.max(contentSize.x, headerSize.x+this.margin);
      int totalHeight=contentSize.y+this.margin+headerSize.y;
      return new Point(totalWidth, totalHeight);
   }

   protected void layout(Composite composite, boolean changed){
      Rectangle bounds=composite.getClientArea();
      Point headerSize=WidgetUtil.computeSize(this.headerControl, changed);
      // The header width is reduced by the margin whether or not it is indented; Math.max keeps it
      // from going negative in a narrow area.
      WidgetUtil.setBounds(this.indentHeader?this.margin:0, 0, Math.max(0, bounds.width-this.margin), headerSize.y, this.headerControl);
      int contentTop=headerSize.y+this.margin;
      // Content starts below the header plus margin and takes the remaining height, clamped at
      // zero.
      WidgetUtil.setBounds(0, contentTop, bounds.width, Math.max(0, bounds.height-contentTop), this.contentControl);
   }

   protected boolean flushCache(Control control){
      WidgetUtil.flushCache(control);
      return true;
   }
}
