/*
 * Redraws a pane's text widget when it grows wider; the first resize only records the width, since
 * lastWidth starts at 0.
 */
package norterex;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class ResizeRedrawListener implements Listener {
    private int lastWidth;
    final AbstractTextPane pane;

    ResizeRedrawListener(AbstractTextPane pane) {
        this.pane = pane;
    }

    @Override
    public void handleEvent(Event event) {
        int newWidth = this.pane.textWidget.getSize().x;
        // Height-only changes are ignored because only the width is compared.
        if (newWidth != this.lastWidth) {
            // redraw only when the widget grows
            if (this.lastWidth > 0 && newWidth > this.lastWidth) {
                this.pane.textWidget.redraw();
            }
            this.lastWidth = newWidth;
        }
    }
}
