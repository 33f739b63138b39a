/*
 * Watches a StyledText for changes of its top pixel after mouse, key, resize and scrollbar events.
 * When the value differs from the last one seen, it passes the callback to Cleanup.asyncExec with
 * the widget. lastTopPixel is shared with scrollToPixel, so a scroll made through scrollToPixel is
 * already recorded and a later event does not report it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("JavaDoc")
public final class ScrollWatcher {
    private final StyledText text;
    /**
     * Starts at 0, so events while the view is still at the top report nothing.
     */
    private int lastTopPixel;

    public ScrollWatcher(@NotNull final StyledText text) {
        this.text = text;
    }

    public void addScrollListener(@NotNull final Runnable field) {
        final Listener scrollListener = (e) -> {
            // ignore mouse moves without a pressed button
            if (e.type == SWT.MouseMove && (e.stateMask & SWT.BUTTON_MASK) == 0) {
                return;
            }

            final int topPixel = this.text.getTopPixel();
            // Events that did not move the view are dropped, so the callback is queued once per
            // change of the top pixel.
            if (this.lastTopPixel == topPixel) {
                return;
            }
            this.lastTopPixel = topPixel;
            Cleanup.asyncExec(field, text);
        };

        this.text.addListener(SWT.MouseDown, scrollListener);
        this.text.addListener(SWT.MouseMove, scrollListener);
        this.text.addListener(SWT.MouseUp, scrollListener);
        this.text.addListener(SWT.KeyDown, scrollListener);
        this.text.addListener(SWT.KeyUp, scrollListener);
        this.text.addListener(SWT.Resize, scrollListener);

        final ScrollBar scrollBar = this.text.getVerticalBar();
        // getVerticalBar returns null when the widget was created without a vertical scrollbar.
        if (scrollBar != null) {
            scrollBar.addListener(SWT.Selection, scrollListener);
        }
    }

    /**
     * Returns false without scrolling when the view is already at targetPixel. The top pixel is
     * read again after setTopPixel because the widget may settle on a different value than the
     * target, and update() repaints at once.
     */
    public boolean scrollToPixel(final int targetPixel) {
        this.lastTopPixel = this.text.getTopPixel();
        if (targetPixel == this.lastTopPixel) {
            return false;
        }
        this.text.setTopPixel(targetPixel);
        this.lastTopPixel = this.text.getTopPixel();
        this.text.update();
        return true;
    }
}
