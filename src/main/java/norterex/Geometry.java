package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Scrollable;

final class Geometry {
    private Geometry() {
    }

    /** Whether the focus control is the control or lies inside it. */
    static boolean isFocusWithin(Control control) {
        for (Control focus = control.getDisplay().getFocusControl(); focus != null; focus = focus.getParent()) {
            if (focus == control) {
                return true;
            }
        }
        return false;
    }

    static Rectangle getClientArea(Scrollable control) {
        return control.getClientArea();
    }

    /** A status row's link: the theme's small font. */
    static void applyLinkStyle(Link link) {
        link.setFont(Cleanup.getTheme().getSmallFont());
    }

    /** The average character width of the control's font in pixels. */
    static int getCharWidth(Control control) {
        final GC gc = new GC(control);
        try {
            return (int)Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
        }
        finally {
            gc.dispose();
        }
    }
}
