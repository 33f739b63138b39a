/*
 * Shows a config file's text in a modal, resizable dialog whose OK button reads Save. Pressing
 * Save hands the text to ConfigEdits.save on the edit context's executor. The dialog closes once
 * the save succeeds; if it fails, an error is shown and the dialog stays open. open itself only
 * posts the dialog through Cleanup.asyncExec.
 */
package norterex;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** Edits a config file in a dialog: Save checks the text and writes it; a text that fails the check is not saved. */
final class ConfigEditor {
    @NotNull
    private final ErrorReporter owner;

    ConfigEditor(@NotNull ErrorReporter owner) {
        this.owner = owner;
    }

    /** Opens the editor on the UI thread. */
    void open(@NotNull ConfigEdits edits) {
        Cleanup.asyncExec(() -> new EditorDialog(edits, owner).show());
    }

    private static final class EditorDialog extends BaseDialog {
        @NotNull
        private final ConfigEdits edits;
        private Text text;

        EditorDialog(@NotNull ConfigEdits edits, @NotNull ErrorReporter owner) {
            super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL, "sgConfigEditor", edits.file.toString(), owner);
            this.edits = edits;
            setOkButtonLabel("Save");
        }

        @Override
        protected Control createContent(@NotNull Composite parent) {
            text = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
            text.setText(edits.text);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            // The size hints set an initial 600×400 area, and the FILL grab lets the text grow
            // with the resizable dialog.
            data.widthHint = 600;
            data.heightHint = 400;
            text.setLayoutData(data);
            return text;
        }

        @Override
        protected void okPressed() {
            // The text is read here, on the UI thread, because SWT widgets cannot be read from the
            // executor's thread.
            String newText = text.getText();
            // Saving, including the validator's check, runs off the UI thread. Both outcomes are
            // posted back with asyncExec because closing the dialog and showing an error touch
            // widgets.
            edits.context.executor().execute(() -> {
                try {
                    edits.save(newText);
                    // handleClose runs only after save returned, so a failed check or write leaves
                    // the dialog open with the entered text for another try.
                    Cleanup.asyncExec(() -> handleClose(OK));
                } catch (IOException e) {
                    Cleanup.asyncExec(() -> ErrorDialogs.showError("sgConfigEditorSave", getShell().getText(), "The file was not saved.",
                                                                   e.getMessage(), false, getErrorReporter()));
                }
            });
        }
    }
}
