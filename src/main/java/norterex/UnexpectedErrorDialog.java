package norterex;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * The internal error dialog of an unexpected exception (ErrorReporter.report): its message and stack trace. It goes on
 * only with "Ignore (Dangerous)" ticked, which an Error (out of memory, ...) unticks; else "Just Exit" ends the program.
 */
final class UnexpectedErrorDialog extends InternalErrorDialog {
    @NotNull
    private final Throwable error;
    private final Action2 continueAction = new DialogAction(this, "Continue", Task.CANCEL);

    UnexpectedErrorDialog(@NotNull Throwable error, @NotNull ErrorReporter owner) {
        super(SWT.DIALOG_TRIM | SWT.RESIZE, "Error", !(error instanceof Error), owner);
        this.error = error;
        setMessage("An unexpected error occurred: " + error + "\nThe program may not work as it should any more.");
        if (error instanceof Error) {
            disableIgnoreOption();
        }
    }

    @Override
    protected Image getImage() {
        return Display.getDefault().getSystemImage(SWT.ICON_ERROR);
    }

    @Override
    protected Control createContent(@NotNull Composite parent) {
        final StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        // the trace scrolls in a box of its own size, whatever its length
        final Composite box = new Composite(parent, SWT.NONE);
        box.setLayout(new GridLayout());
        final Text text = new Text(box, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setText(trace.toString());
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 560;
        data.heightHint = 200;
        text.setLayoutData(data);
        return box;
    }

    @Override
    protected void createButtons(@NotNull ButtonBar bar) {
        ignoreButton.addTo(bar, () -> continueAction.setEnabled(ignoreButton.isSelected()));
        createExitButton(bar);
        setCancelButton(bar.addButton(continueAction, ButtonRole.CANCEL));
        continueAction.setEnabled(ignoreButton.isSelected());
    }
}
