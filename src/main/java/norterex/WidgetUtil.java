package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sizes of controls for the program's own layouts: a preferred or minimum size set on a control wins
 * over the one the control computes, and a grid-laid control gets it as its size hint too.
 */
public final class WidgetUtil {
    private static final String PREFERRED_SIZE = "norterex.preferredSize";
    private static final String MINIMUM_SIZE = "norterex.minimumSize";
    private static final int PREPARED_SIZE = 100;

    private WidgetUtil() {
    }

    @NotNull
    public static Point getPreferredSize(@NotNull Control control) {
        return computeSize(control, false);
    }

    @NotNull
    public static Point getPreferredSize(@NotNull Control control, boolean changed) {
        return computeSize(control, changed);
    }

    /** The preferred size; a coordinate of a set size that is {@link SWT#DEFAULT} is computed. */
    @NotNull
    public static Point computeSize(@NotNull Control control, boolean changed) {
        final Point preferred = (Point) control.getData(PREFERRED_SIZE);
        final Point size;
        if (preferred != null && preferred.x != SWT.DEFAULT && preferred.y != SWT.DEFAULT) {
            size = new Point(preferred.x, preferred.y);
        } else {
            size = control.computeSize(preferred != null ? preferred.x : SWT.DEFAULT,
                                       preferred != null ? preferred.y : SWT.DEFAULT, changed);
        }
        final Point minimum = (Point) control.getData(MINIMUM_SIZE);
        if (minimum != null) {
            size.x = Math.max(size.x, minimum.x);
            size.y = Math.max(size.y, minimum.y);
        }
        return size;
    }

    /** Sets the size the control asks for; null goes back to the computed one. */
    public static void setPreferredSize(@NotNull Control control, @Nullable Point size) {
        control.setData(PREFERRED_SIZE, size != null ? new Point(size.x, size.y) : null);
        GridData data = control.getLayoutData() instanceof GridData gridData ? gridData : null;
        if (data == null && control.getLayoutData() == null && control.getParent() != null
            && control.getParent().getLayout() instanceof GridLayout) {
            data = new GridData();
            control.setLayoutData(data);
        }
        if (data != null) {
            data.widthHint = size != null ? size.x : SWT.DEFAULT;
            data.heightHint = size != null ? size.y : SWT.DEFAULT;
        }
    }

    /** A text pane asks its layout for a small size, not for its whole content; the layout gives it its room. */
    /** Lays the composite's children out with the layout it was given, now that they are all added. */
    public static void applyFillLayout(@NotNull Composite composite) {
        composite.layout(true, true);
    }

    public static void prepare(@NotNull Control control) {
        setPreferredSize(control, new Point(PREPARED_SIZE, PREPARED_SIZE));
    }

    public static void setMinimumSize(@NotNull Control control, @NotNull Point size) {
        control.setData(MINIMUM_SIZE, new Point(size.x, size.y));
        if (control.getLayoutData() instanceof GridData data) {
            data.minimumWidth = size.x;
            data.minimumHeight = size.y;
        }
    }

    public static void setBounds(int x, int y, int width, int height, @NotNull Control control) {
        control.setBounds(x, y, width, height);
    }

    public static void setSize(@NotNull Control control, @NotNull Point size) {
        control.setSize(size);
    }

    /** Drops what the control's own layout has cached of its children's sizes. */
    public static void flushCache(@NotNull Control control) {
        if (control instanceof Composite composite) {
            composite.changed(composite.getChildren());
        }
    }

    /** Whether the control or one of its children has the keyboard focus. */
    public static boolean hasFocus(@NotNull Control control) {
        if (control.isDisposed()) {
            return false;
        }
        for (Control focused = control.getDisplay().getFocusControl(); focused != null; focused = focused.getParent()) {
            if (focused == control) {
                return true;
            }
        }
        return false;
    }
}
