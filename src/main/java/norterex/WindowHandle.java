package norterex;

import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog window owned by an {@link ErrorReporter}: its shell is a child of the owner's shell,
 * it is registered with the owner while open, and closing it hands the chosen option (or
 * {@link Task#CANCEL}) to the listener given to {@link #show(IntConsumer)}. The [x] button and
 * Escape close it with {@link Task#CANCEL}.
 */
public abstract class WindowHandle implements EdtExecutor {
    private final int style;
    private final String key;
    private final ErrorReporter errorReporter;
    private String title = "";
    private String storageKey;
    private Shell shell;
    private Button cancelButton;
    private IntConsumer listener;
    private int option = Task.CANCEL;

    protected WindowHandle(int style, @NotNull String key, @NotNull ErrorReporter errorReporter) {
        this.style = style;
        this.key = key;
        this.errorReporter = errorReporter;
    }

    protected abstract void createContents(@NotNull Shell shell);

    @NotNull
    public final ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    /** The dialog's id, under which its settings are kept. */
    @NotNull
    public final String getKey() {
        return storageKey != null ? storageKey : key;
    }

    public final void setStorageKey(@NotNull String prefix, @NotNull String id) {
        storageKey = prefix + "." + id;
    }

    public final void setTitle(@NotNull String title) {
        this.title = title;
        if (shell != null && !shell.isDisposed()) {
            shell.setText(title);
        }
    }

    @Nullable
    public final Shell getShell() {
        return shell;
    }

    public final boolean isOpen() {
        return shell != null && !shell.isDisposed() && shell.isVisible();
    }

    @Override
    public final boolean isDisposed() {
        return shell != null && shell.isDisposed();
    }

    /** The shell the window opens over; the owner's by default. */
    @Nullable
    protected Shell getParentShell() {
        return errorReporter.getShell();
    }

    /** The button that Escape presses. */
    protected final void setCancelButton(@NotNull Button button) {
        cancelButton = button;
    }

    public final void show() {
        show(null);
    }

    /** Opens the window; the listener gets the option it is closed with. */
    public final void show(@Nullable IntConsumer listener) {
        Cleanup.assertEdt();
        Check.check(shell == null);
        this.listener = listener;
        final Shell parent = getParentShell();
        shell = parent != null ? new Shell(parent, style) : new Shell(Display.getDefault(), style);
        shell.setText(title);
        shell.setData("norterex.dialogKey", getKey());
        shell.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE) {
                e.doit = false;
                if (cancelButton == null || cancelButton.isEnabled()) {
                    handleClose(Task.CANCEL);
                }
            }
        });
        shell.addListener(SWT.Close, e -> {
            e.doit = false;
            handleClose(Task.CANCEL);
        });
        shell.addListener(SWT.Dispose, e -> onDisposed());
        createContents(shell);
        shell.pack();
        if (parent != null) {
            final var p = parent.getBounds();
            final var s = shell.getSize();
            // over the parent, but within the work area of its monitor, as a parent narrower than the dialog would push it off
            final var area = ColorKeys.clampToDisplay(new org.eclipse.swt.graphics.Point(p.x + p.width / 2, p.y + p.height / 2), shell.getDisplay());
            shell.setLocation(Math.max(area.x, Math.min(p.x + (p.width - s.x) / 2, area.x + area.width - s.x)),
                              Math.max(area.y, Math.min(p.y + (p.height - s.y) / 3, area.y + area.height - s.y)));
        }
        errorReporter.register(this);
        shell.open();
    }

    /** Replaces the listener that gets the option the window is closed with. */
    public final void setCallback(@Nullable IntConsumer listener) {
        this.listener = listener;
    }

    /** Called when an option is chosen; closes the window with it. */
    protected void handleClose(int option) {
        this.option = option;
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }

    /** Called once the window is closed, with the option it was closed with. */
    protected void onDialogClosed(int option) {
        if (listener != null) {
            listener.accept(option);
        }
    }

    private void onDisposed() {
        errorReporter.unregister(this);
        onDialogClosed(option);
    }
}
