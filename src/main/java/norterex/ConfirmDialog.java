package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the user to confirm an operation: a question, what it will do, a confirm button and
 * Cancel. The listener given to {@link #show} gets {@link #CONFIRMED} or {@link Task#CANCEL}.
 */
public class ConfirmDialog extends BaseDialog {
    public static final int CONFIRMED = 0;

    private final String confirmLabel;

    /**
     * @param applicationModal whether the dialog blocks all windows rather than its owner only
     */
    public ConfirmDialog(@NotNull String id, @NotNull String title, @NotNull String question, @Nullable String details,
                         @NotNull String confirmLabel, boolean applicationModal, @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | (applicationModal ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL), id, title, errorReporter);
        this.confirmLabel = confirmLabel;
        setHeading(question);
        setMessage(details);
    }

    @Nullable
    @Override
    protected Image getImage() {
        return Display.getDefault().getSystemImage(SWT.ICON_QUESTION);
    }

    @Override
    protected void createButtons(@NotNull ButtonBar bar) {
        setCancelButton(bar.addButton(new DialogAction(this, DisplayHelper.getCancelText(), Task.CANCEL), ButtonRole.CANCEL));
        bar.addButton(new DialogAction(this, confirmLabel, CONFIRMED), ButtonRole.AFFIRMATION);
    }
}
