/*
 * Tracks a styled text control's width for word wrapping. On each Resize event for that control it
 * gives the owner half the control's client width, and once the control is disposed it removes
 * itself from the display's Resize filters.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class ClientWidthListener implements Listener {
    final SpacedStyledText control;
    final Display display;
    final WordWrapHelper owner;

    ClientWidthListener(WordWrapHelper owner, SpacedStyledText control, Display display) {
        this.owner = owner;
        this.control = control;
        this.display = display;
    }

    @Override
    public void handleEvent(Event e) {
        if (this.control.isDisposed()) {
            this.display.removeFilter(SWT.Resize, this);
        } else if (e.widget == this.control) {
            final Rectangle clientArea = this.control.getClientArea();
            // Integer division truncates, so a client area 801 pixels wide gives 400.
            this.owner.maxWrapWidth = clientArea.width / 2;
        }
    }
}
