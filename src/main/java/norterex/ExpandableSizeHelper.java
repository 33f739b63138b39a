package norterex;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog part shown only while a choice asks for it: hidden, the dialog shrinks to the rest; shown, the dialog takes
 * its remembered size again. The size is remembered only while the part is shown.
 */
public final class ExpandableSizeHelper {
    @NotNull
    private final BooleanSupplier expanded;
    @NotNull
    private final Control part;
    @NotNull
    private final SizeSettings settings;
    @NotNull
    private final WindowHandle dialog;

    public ExpandableSizeHelper(@NotNull BooleanSupplier expanded, @NotNull Control part, @NotNull SizeSettings settings,
                                @NotNull WindowHandle dialog) {
        this.expanded = expanded;
        this.part = part;
        this.settings = settings;
        this.dialog = dialog;
    }

    /** Shows or hides the part as the choice now asks, and sizes the dialog to it. */
    public void update() {
        final Shell shell = dialog.getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        final boolean show = expanded.getAsBoolean();
        part.setVisible(show);
        if (part.getLayoutData() instanceof GridData data) {
            data.exclude = !show;
        }
        final int width = shell.getSize().x;
        shell.setSize(width, show ? Math.max(settings.getHeight(), shell.computeSize(width, SWT.DEFAULT).y)
                                  : shell.computeSize(width, SWT.DEFAULT).y);
        shell.layout(true, true);
    }

    /** Gives the dialog its remembered size (never below what its content needs). */
    public static void restore(@NotNull Shell shell, @NotNull SizeSettings settings, @Nullable ExpandableSizeHelper helper) {
        final Point needed = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        shell.setSize(Math.max(needed.x, settings.getWidth()), Math.max(needed.y, settings.getHeight()));
        if (helper != null) {
            helper.update();
        }
    }

    /** Remembers the dialog's size; with the part hidden only its width. */
    public static void store(@NotNull Shell shell, @NotNull SizeSettings settings, @Nullable ExpandableSizeHelper helper) {
        final Point size = shell.getSize();
        settings.setSize(size.x, helper == null || helper.expanded.getAsBoolean() ? size.y : settings.getHeight());
    }
}
