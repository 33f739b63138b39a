package norterex;

import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An input dialog (AbstractInputDialog) under the names the Ask AI dialog uses: its fields come from createControl,
 * OK runs onOk, run opens it; every text field re-checks the input as it is typed in.
 */
abstract class AbstractDialog extends AbstractInputDialog {
    private int width;

    protected AbstractDialog(int style, @NotNull String key, @NotNull String heading, @NotNull String message,
                             @NotNull ErrorReporter errorReporter) {
        super(style, key, heading, message, errorReporter);
    }

    /** Keeps the dialog's settings under the key; it opens at least {@code width} pixels wide. */
    protected final void initPersistence(@NotNull String key, int width, @NotNull GitContext context) {
        setStorageKey("dialog", key);
        this.width = width;
    }

    @NotNull
    protected abstract Control createControl(@NotNull Composite parent);

    @NotNull
    @Override
    protected final Control createContents(@NotNull Composite parent) {
        Control control = createControl(parent);
        listenToTexts(control);
        return control;
    }

    @NotNull
    protected final EditorCheckRegistry getCheckRegistry() {
        return getEditorChecks();
    }

    /** OK was pressed with valid input; closes the dialog with OK. */
    protected void onOk() {
        super.okPressed();
    }

    @Override
    protected final void okPressed() {
        onOk();
    }

    /** Opens the dialog; the listener gets the option it is closed with. */
    public final void run(@Nullable IntConsumer listener) {
        show(listener);
        Shell shell = getShell();
        if (shell != null && shell.getSize().x < width) {
            Point size = shell.computeSize(width, SWT.DEFAULT);
            shell.setSize(width, size.y);
        }
    }

    private void listenToTexts(@NotNull Control control) {
        if (control instanceof Text text) {
            text.addModifyListener(modifyListener);
        } else if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                listenToTexts(child);
            }
        }
    }
}
