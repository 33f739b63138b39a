/*
 * Shows or hides one control inside its shell by switching the control's preferred size between
 * zero and unset, and grows or shrinks the shell by the measured difference in the shell's
 * preferred size. setControl must be called before setExpanded or refreshLayout. isExpanded,
 * supplied by subclasses, decides which state setControl and refreshLayout apply. The computed
 * shell size is handed to resizeShell, and applySize stores a given width and height as the
 * control's preferred size.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public abstract class CollapsiblePane extends ShellResizer {
   // fields.....................................................................

   protected Control control;

   /**
    * The height added to the shell by the last expansion; zero after collapsing.
    */
   protected int extraHeight;

   // Public methods.............................................................

   public void setExpanded(boolean expanded) {
      final Shell shell = control.getShell();
      final Point shellSize = shell.getSize();

      final Point newSize;
      if (expanded) {
         setCollapsed(false);
         control.setVisible(true);
         final Point expandedSize = WidgetUtil.getPreferredSize(shell);
         // The control stays at zero preferred size after this measurement; refreshLayout clears
         // it again when isExpanded is true.
         setCollapsed(true);
         final Point collapsedSize = WidgetUtil.getPreferredSize(shell);
         
         final int width = Math.max(shellSize.x, Math.max(expandedSize.x, collapsedSize.x));
         extraHeight = expandedSize.y - collapsedSize.y;
         final int height = shellSize.y + extraHeight;
         newSize = new Point(width, height);
      } else {
         final Point expandedSize = WidgetUtil.getPreferredSize(shell);
         setCollapsed(true);
         final Point collapsedSize = WidgetUtil.getPreferredSize(shell);
         WidgetUtil.setPreferredSize(control, WidgetUtil.getPreferredSize(control));
         
         final int width = Math.max(collapsedSize.x, shellSize.x - (expandedSize.x - collapsedSize.x));
         final int height= Math.max(collapsedSize.y, shellSize.y - (expandedSize.y - collapsedSize.y));
         newSize = new Point(width, height);
         shell.setMinimumSize(collapsedSize);
         extraHeight = 0;
      }

      resizeShell(shell, newSize);
   }

   protected CollapsiblePane() {
   }

   // Overridden methods.........................................................

   @Override
   protected void applySize(int width, int height) {
      WidgetUtil.setPreferredSize(control, new Point(width, height));
   }

   // Protected methods..........................................................

   protected abstract boolean isExpanded();

   @Override
   protected void refreshLayout() {
      // When expanded, clears the zero size and makes the shell's current preferred size its
      // minimum. When collapsed, only hides the control. In both cases only this control is laid
      // out again in its parent.
      if (isExpanded()) {
         if (Platform.isMacOS()) {
            control.redraw();
         }
         setCollapsed(false);
         final Shell shell = control.getShell();
         shell.setMinimumSize(WidgetUtil.getPreferredSize(shell));
      } else {
         control.setVisible(false);
      }
      control.getParent().layout(new Control[]{control});
   }

   /**
    * When the pane starts collapsed, the control is hidden at once with zero preferred size.
    */
   public void setControl(@NotNull Control control) {
      this.control = control;
      if (!isExpanded()) {
         setCollapsed(true);
         control.setVisible(false);
      }
   }

   // Protected methods..........................................................

   protected final void setCollapsed(boolean collapsed) {
      WidgetUtil.setPreferredSize(control, collapsed ? new Point(0, 0) : null);
   }

}
