package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host of a view's banners: a composite that shows the banners that have something to say above the view's
 * content, which fills the rest. The callback runs after a banner's button did its action (the view takes the focus
 * back or refreshes).
 */
final class ViewBuilder {
    @NotNull private final Composite composite;
    @NotNull private final Runnable afterAction;
    private final List<AbstractPane> panes = new ArrayList<>();
    @Nullable private Control content;

    ViewBuilder(@NotNull Composite parent, @NotNull Runnable afterAction) {
        this.composite = new Composite(parent, SWT.NONE);
        this.afterAction = afterAction;
        composite.setLayout(new StackLayout());
    }

    /** The composite the content is to be created in. */
    @NotNull
    Composite getComposite() {
        return composite;
    }

    /** Creates the banner in this host, below the banners added before. */
    @NotNull
    <T extends AbstractPane> T add(@NotNull T pane) {
        pane.create(composite, this::relayout, afterAction);
        panes.add(pane);
        return pane;
    }

    /** Makes the control the content, below the banners; returns the host's control. */
    @NotNull
    Control build(@NotNull Control content, boolean available) {
        Check.isTrue(content.getParent() == composite);
        this.content = content;
        for (AbstractPane pane : panes) {
            pane.update(available);
        }
        composite.layout(true);
        return composite;
    }

    /** Makes the toolbar's panel the content (HistoryPanel); returns the host's control. */
    @NotNull
    Control addToolbar(@NotNull ToolbarFactory toolbar, boolean available) {
        return build(toolbar.getPanel(), available);
    }

    /** Asks each banner whether it is shown and lays the host out again. */
    void relayout() {
        if (composite.isDisposed()) {
            return;
        }
        boolean changed = false;
        for (AbstractPane pane : panes) {
            final boolean shown = pane.isShown();
            changed |= pane.update(true) != shown;
        }
        composite.layout(true, true);
        if (changed) {
            composite.requestLayout();
        }
    }

    void dispose() {
        panes.clear();
        composite.dispose();
    }

    /** Shown banners on top, each at its own height, and the content in the rest. */
    private final class StackLayout extends Layout {
        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            int width = 0;
            int height = 0;
            for (AbstractPane pane : panes) {
                if (pane.isShown()) {
                    final Point size = pane.getComposite().computeSize(wHint, SWT.DEFAULT, flushCache);
                    width = Math.max(width, size.x);
                    height += size.y;
                }
            }
            if (content != null) {
                final Point size = content.computeSize(wHint, SWT.DEFAULT, flushCache);
                width = Math.max(width, size.x);
                height += size.y;
            }
            return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
        }

        @Override
        protected void layout(Composite composite, boolean flushCache) {
            final Rectangle area = composite.getClientArea();
            int y = area.y;
            for (AbstractPane pane : panes) {
                final Composite paneComposite = pane.getComposite();
                if (pane.isShown()) {
                    final int height = paneComposite.computeSize(area.width, SWT.DEFAULT, flushCache).y;
                    paneComposite.setBounds(area.x, y, area.width, height);
                    paneComposite.layout(true);
                    y += height;
                } else {
                    paneComposite.setBounds(area.x, y, area.width, 0);
                }
            }
            if (content != null) {
                content.setBounds(area.x, y, area.width, Math.max(0, area.y + area.height - y));
            }
        }
    }
}
