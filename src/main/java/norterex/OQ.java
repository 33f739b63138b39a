package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that finishes a merge-like operation: the image, heading and description, the subclass's options, a warning
 * line, OK (enabled while the checks registered with {@link #getValidator} pass) and Cancel. Its size is restored when it
 * opens and remembered when it closes; OK lets the subclass remember the merge message.
 */
abstract class OQ extends BaseDialog {
    @Nullable
    private final Image image;
    private final EditorCheckRegistry validator = new EditorCheckRegistry();
    private final Action2 okAction = Action2.create("OK", this::okPressed);
    /** Checks the input again; the subclass adds it to its fields (this dialog's OK, not BaseDialog's). */
    protected final Listener inputListener = e -> revalidate();
    @Nullable
    private Label warningLabel;
    @Nullable
    private String warning;

    protected OQ(int style, @NotNull String key, @NotNull String heading, @Nullable String description, @Nullable Image image,
                 @NotNull ErrorReporter errorReporter) {
        super(style, key, heading, description, errorReporter);
        this.image = image;
    }

    @NotNull
    protected abstract Control createContents(@NotNull Composite parent);

    /** Called on OK: the subclass remembers the merge message it is closed with. */
    protected abstract void updateMergeMessage();

    protected abstract void restoreSize(@NotNull Shell shell);

    protected abstract void saveSize(@NotNull Shell shell);

    @Nullable
    @Override
    protected Image getImage() {
        return image;
    }

    @Override
    protected final Control createContent(@NotNull Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        panel.setLayout(layout);
        createContents(panel).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        warningLabel = new Label(panel, SWT.WRAP);
        warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
        showWarning();
        Cleanup.asyncExec(() -> {
            final Shell shell = getShell();
            if (shell != null && !shell.isDisposed()) {
                restoreSize(shell);
            }
        }, this);
        return panel;
    }

    @Override
    protected final void createButtons(@NotNull ButtonBar bar) {
        setCancelButton(bar.addButton(new DialogAction(this, DisplayHelper.getCancelText(), Task.CANCEL), ButtonRole.CANCEL));
        bar.addButton(okAction, ButtonRole.AFFIRMATION);
        revalidate();
    }

    @NotNull
    protected final Action2 getOkButton() {
        return okAction;
    }

    @NotNull
    protected final EditorCheckRegistry getValidator() {
        return validator;
    }

    protected final void setWindowTitle(@NotNull String title) {
        setTitle(title);
    }

    /** A warning below the options; null removes it. */
    protected final void setWarning(@Nullable String warning) {
        this.warning = warning;
        showWarning();
    }

    /** Checks the input again and enables OK as it says. */
    protected final void revalidate() {
        okAction.setEnabled(isInputValid());
    }

    @Override
    protected final boolean isInputValid() {
        return validator.isValid();
    }

    @Override
    protected final void okPressed() {
        onButton(OK);
    }

    /** A button was pressed: OK finishes the dialog with {@link #performOk}. */
    protected void onButton(int buttonID) {
        if (buttonID == OK) {
            performOk();
        }
    }

    /** Takes the input and closes the dialog with OK. */
    protected void performOk() {
        updateMergeMessage();
        handleClose(OK);
    }

    @Override
    protected void handleClose(int option) {
        final Shell shell = getShell();
        if (shell != null && !shell.isDisposed()) {
            saveSize(shell);
        }
        super.handleClose(option);
    }

    private void showWarning() {
        if (warningLabel == null || warningLabel.isDisposed()) {
            return;
        }
        warningLabel.setText(warning != null ? warning : "");
        warningLabel.setVisible(warning != null);
        ((GridData) warningLabel.getLayoutData()).exclude = warning == null;
        warningLabel.getParent().layout(true);
    }
}
