package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the user to confirm an operation: a question, what it will do, a confirm button and
 * Cancel. The listener given to {@link #show} gets {@link #CONFIRMED} or {@link Task#CANCEL}.
 */
public class ConfirmDialog extends BaseDialog {
    public static final int CONFIRMED = 0;

    @Nullable
    private final String optionLabel;
    private final String confirmLabel;
    private String cancelLabel = DisplayHelper.getCancelText();
    private int icon = SWT.ICON_QUESTION;
    private boolean optionSelected;

    /**
     * @param applicationModal whether the dialog blocks all windows rather than its owner only
     */
    public ConfirmDialog(@NotNull String id, @NotNull String title, @NotNull String question, @Nullable String details,
                         @NotNull String confirmLabel, boolean applicationModal, @NotNull ErrorReporter errorReporter) {
        this(id, title, question, details, null, confirmLabel, applicationModal, errorReporter);
    }

    /**
     * @param optionLabel the label of a check box below the message, read by {@link #isOptionSelected}; none when null
     */
    public ConfirmDialog(@NotNull String id, @NotNull String title, @NotNull String question, @Nullable String details,
                         @Nullable String optionLabel, @NotNull String confirmLabel, boolean applicationModal,
                         @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | (applicationModal ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL), id, title, errorReporter);
        this.optionLabel = optionLabel;
        this.confirmLabel = confirmLabel;
        setHeading(question);
        setMessage(details);
    }

    /** A dialog with the icon of the severity and its own Cancel label. */
    public ConfirmDialog(@NotNull Severity severity, @NotNull String id, @NotNull String title, @NotNull String question,
                         @Nullable String details, @NotNull String confirmLabel, @NotNull String cancelLabel,
                         boolean applicationModal, @NotNull ErrorReporter errorReporter) {
        this(id, title, question, details, confirmLabel, applicationModal, errorReporter);
        this.cancelLabel = cancelLabel;
        this.icon = severity == Severity.WARNING ? SWT.ICON_WARNING : SWT.ICON_INFORMATION;
    }

    /** Whether the option check box is ticked; still answers once the dialog is closed. */
    public boolean isOptionSelected() {
        return optionSelected;
    }

    @Nullable
    @Override
    protected Control createContent(@NotNull Composite parent) {
        if (optionLabel == null) {
            return null;
        }
        final Button option = new Button(parent, SWT.CHECK);
        option.setText(optionLabel);
        option.addListener(SWT.Selection, e -> optionSelected = option.getSelection());
        return option;
    }

    @Nullable
    @Override
    protected Image getImage() {
        return Display.getDefault().getSystemImage(icon);
    }

    @Override
    protected void createButtons(@NotNull ButtonBar bar) {
        setCancelButton(bar.addButton(new DialogAction(this, cancelLabel, Task.CANCEL), ButtonRole.CANCEL));
        bar.addButton(new DialogAction(this, confirmLabel, CONFIRMED), ButtonRole.AFFIRMATION);
    }
}
