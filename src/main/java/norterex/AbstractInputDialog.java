package norterex;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * A dialog that asks for input: a heading, a message, the fields the subclass creates, OK and Cancel. OK is enabled
 * while every registered field passes its check.
 */
public abstract class AbstractInputDialog extends BaseDialog {
    public static final int OK = 0;

    private final EditorCheckRegistry editorChecks = new EditorCheckRegistry();
    private final Action2 okAction = Action2.create("OK", this::okPressed);

    /** Checks the input again; the subclass adds it to its fields. */
    protected final ModifyListener modifyListener = e -> okAction.setEnabled(isInputValid());

    protected AbstractInputDialog(int style, @NotNull String key, @NotNull String heading, @NotNull String message,
                                  @NotNull ErrorReporter errorReporter) {
        super(style, key, heading, errorReporter);
        setHeading(heading);
        setMessage(message);
    }

    @NotNull
    protected abstract Control createContents(@NotNull Composite parent);

    @NotNull
    protected final Action2 getOkButton() {
        return okAction;
    }

    @NotNull
    protected final EditorCheckRegistry getEditorChecks() {
        return editorChecks;
    }

    protected final boolean isInputValid() {
        return editorChecks.isValid();
    }

    protected void setInitialFocus() {
    }

    protected void okPressed() {
        handleClose(OK);
    }

    @Override
    protected final Control createContent(@NotNull Composite parent) {
        return createContents(parent);
    }

    @Override
    protected final void createButtons(@NotNull ButtonBar bar) {
        setCancelButton(bar.addButton(new DialogAction(this, DisplayHelper.getCancelText(), Task.CANCEL), ButtonRole.CANCEL));
        okAction.setEnabled(isInputValid());
        bar.addButton(okAction, ButtonRole.AFFIRMATION);
        Cleanup.asyncExec(this::setInitialFocus, this);
    }
}
