/*
 * Hands an SWT layout to its panel: size queries return the panel's preferred size, and layout
 * passes call the panel's own placement of its children.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.jetbrains.annotations.NotNull;

/** Lays out a gutter panel's parts (header, gutter, content, body) as the panel computes them. */
final class GutterPanelLayout extends Layout {
    @NotNull
    private final AbstractGutterPanel panel;

    GutterPanelLayout(@NotNull AbstractGutterPanel panel) {
        this.panel = panel;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        final Point size = panel.computePreferredSize(flushCache);
        // A given hint overrides only its own dimension; for example, a width hint of 300 with a
        // default height gives 300 by the preferred height.
        return new Point(wHint != org.eclipse.swt.SWT.DEFAULT ? wHint : size.x, hHint != org.eclipse.swt.SWT.DEFAULT ? hHint : size.y);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        panel.layoutChildren(flushCache);
    }
}
