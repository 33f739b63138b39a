/*
 * A question dialog with two answer buttons and Cancel. The constructor sets the heading and
 * details. createButtons adds Cancel, then the second answer, then the first, each as a
 * DialogAction carrying its result code. show passes the ChoiceAction to the inherited IntConsumer
 * show, and ChoiceAction maps FIRST and SECOND to its methods, while any other code runs neither.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asks a question with two answers, each a button, and Cancel; show(ChoiceAction) runs the chosen answer. */
public final class ChoiceDialog extends BaseDialog {
    /**
     * The result codes that DialogAction reports and ChoiceAction.accept tests.
     */
    public static final int FIRST = 0;
    public static final int SECOND = 1;

    @NotNull
    private final String firstLabel;
    @NotNull
    private final String secondLabel;

    /** @param applicationModal whether the dialog blocks all windows rather than its owner only */
    public ChoiceDialog(@NotNull String id, @NotNull String title, @NotNull String question, @Nullable String details,
                        @NotNull String firstLabel, @NotNull String secondLabel, boolean applicationModal,
                        @NotNull ErrorReporter errorReporter) {
        // Without applicationModal, PRIMARY_MODAL blocks only the owner window.
        super(SWT.DIALOG_TRIM | (applicationModal ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL), id, title, errorReporter);
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        setHeading(question);
        setMessage(details);
    }

    public void show(@NotNull ChoiceAction action) {
        // The cast selects the inherited IntConsumer overload; without it the call would resolve
        // to this method again.
        show((java.util.function.IntConsumer) action);
    }

    @Nullable
    @Override
    protected Image getImage() {
        return Display.getDefault().getSystemImage(SWT.ICON_QUESTION);
    }

    @Override
    protected void createButtons(@NotNull ButtonBar bar) {
        // Cancel is registered as the dialog's cancel button and reports Task.CANCEL, a code
        // ChoiceAction ignores.
        setCancelButton(bar.addButton(new DialogAction(this, DisplayHelper.getCancelText(), Task.CANCEL), ButtonRole.CANCEL));
        bar.addButton(new DialogAction(this, secondLabel, SECOND), ButtonRole.AFFIRMATION);
        bar.addButton(new DialogAction(this, firstLabel, FIRST), ButtonRole.AFFIRMATION);
    }
}
